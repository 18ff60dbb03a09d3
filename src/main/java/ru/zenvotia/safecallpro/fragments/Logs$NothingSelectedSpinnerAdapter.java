package ru.zenvotia.safecallpro.fragments;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

public class Logs$NothingSelectedSpinnerAdapter
  implements SpinnerAdapter, ListAdapter
{
  protected Context context;
  final Logs outerLogs;
  protected int dropDownLayoutId;
  protected int nothingSelectedLayoutId;
  protected LayoutInflater inflater;
  protected SpinnerAdapter wrappedAdapter;

  /**
   * Creates a new adapter that shows a blank view for the nothing selected
   * entry in the dropdown.
   *
   * @param wrappedAdapter2
   *            Wrapped {@link SpinnerAdapter} used to provide views for
   *            different indices.
   * @param nothingSelectedLayout
   *            Layout resource id used to display the nothing selected
   *            entry.
   * @param paramContext
   *            Context used to inflate the layout resource and views.
   */
  public Logs$NothingSelectedSpinnerAdapter(Logs paramLogs,
		final SpinnerAdapter wrappedAdapter2, final int nothingSelectedLayout, Context paramContext)
  {
    this(paramLogs, wrappedAdapter2, nothingSelectedLayout, -1, paramContext);
  }

  /**
   * Creates a new adapter that puts a nothing selected entry in front of the
   * items of the wrapped {@link SpinnerAdapter}.
   *
   * @param wrappedAdapter
   *            Wrapped {@link SpinnerAdapter} used to provide views for
   *            different indices.
   * @param nothingSelectedLayoutId
   *            Layout resource id used for the nothing selected view when
   *            the spinner is closed.
   * @param dropDownLayoutId
   *            Layout resource id for the nothing selected view when the spinner is
   *            opened. Use -1 for a blank view.
   * @param paramContext
   *            Context used to inflate the layout resource and views.
   */
  public Logs$NothingSelectedSpinnerAdapter(Logs paramLogs,
		SpinnerAdapter wrappedAdapter, int nothingSelectedLayoutId,
		int dropDownLayoutId, Context paramContext)
  {
	outerLogs = paramLogs;
    this.wrappedAdapter = wrappedAdapter;
    this.context = paramContext;
    this.nothingSelectedLayoutId = nothingSelectedLayoutId;
    this.dropDownLayoutId = dropDownLayoutId;

    inflater = LayoutInflater.from(paramContext);
  }

  protected View createNothingSelectedView(ViewGroup paramViewGroup)
  {
    return inflater.inflate(nothingSelectedLayoutId, paramViewGroup, false);
  }

  protected View createDropDownNothingView(ViewGroup paramViewGroup)
  {
    return inflater.inflate(dropDownLayoutId, paramViewGroup, false);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean areAllItemsEnabled()
  {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isEnabled(int position)
  {
    return position != 0;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getCount()
  {
    final int count = wrappedAdapter.getCount();
    return count == 0 ? 0 : count + 1;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object getItem(int position)
  {
    return position == 0 ? null : wrappedAdapter.getItem(position - 1);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getItemId(int position)
  {
    return position >= 1 ? wrappedAdapter.getItemId(position - 1) : position - 1;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasStableIds()
  {
    return wrappedAdapter.hasStableIds();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent)
  {
    return position == 0 ? (dropDownLayoutId == -1 ? new View(
        context) : createDropDownNothingView(parent))
        : wrappedAdapter.getDropDownView(position - 1, null, parent);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final View getView(int position, View convertView, ViewGroup parent)
  {
	return createNothingSelectedView(parent);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void registerDataSetObserver(DataSetObserver paramDataSetObserver)
  {
    wrappedAdapter.registerDataSetObserver(paramDataSetObserver);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void unregisterDataSetObserver(DataSetObserver paramDataSetObserver)
  {
    wrappedAdapter.unregisterDataSetObserver(paramDataSetObserver);
  }

  @Override
  public boolean isEmpty()
  {
    return wrappedAdapter.isEmpty();
  }

  @Override
  public int getItemViewType(int paramInt)
  {
    return 0;
  }

  @Override
  public int getViewTypeCount()
  {
    return 1;
  }
}

package ru.zenvotia.safecallpro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.SmsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Collections;

import ru.zenvotia.safecallpro.model.SmsItem;

@RunWith(RobolectricTestRunner.class)
public class SendSmsActivityTest {

    @Test
    public void replyIsSentAndShownInTheConversation() throws InterruptedException {
        DeviceProviders.register();
        ArrayList<String> numbers = new ArrayList<String>(Collections.singletonList("+15550001234"));
        SendSmsActivity conversation = Robolectric.buildActivity(SendSmsActivity.class, new Intent()
                .putExtra("numi", numbers).putExtra("nami", numbers).putExtra("standi", true)).setup().get();
        conversation.messageView.setText("On my way");
        conversation.findViewById(R.id.sendButton).performClick();

        SmsItem shown = (SmsItem) conversation.listView.getAdapter().getItem(0);
        assertEquals("On my way", shown.getText());
        assertEquals("0", shown.getBoxType());
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        for (int i = 0; i < 100 && sms.getLastSentMultipartTextMessageParams() == null; i++) Thread.sleep(50);
        assertEquals("+15550001234", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
    }
}

/*
 * Packs push payloads into a broadcast intent. Each public builder wraps the given items in a
 * PushProtocol.PushDataWrapper tagged with their format and serializes that wrapper to bytes. It
 * attaches the bytes under PUSH_DATA_KEY to an intent made by newIntent, whose action is fixed and
 * whose MIME type carries the caller's message type. The JSON path passes strings straight
 * through, while the GPB path first turns each Message into a ByteString.
 */
package com.motorola.blur.push;

import android.content.Intent;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.motorola.blur.service.push.protocol.PushProtocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the intents that are used in the BlurService push mechanism.
 */
public class PushIntentBuilder {

    /**
     * Used to format the intents that are used by the BlurService's PushService for push
     * notifications.
     */
    public static final String PUSH_DATA_KEY = "com.motorola.blur.push.data";

    /**
     * Given a message type and a list of push data in JSON format, formats and returns an
     * intent that can be safely broadcasted or sent to Blur for push notification.
     * @param dataType - the message type associated with this intent (Ex: Contact Change, Calendar
     * Change, etc.)
     * @param pushData - the JSON string(s) being sent through Blur
     * @return - The formatted Intent that can be sent to Blur
     */
    public static Intent buildIntentWithStrings(String dataType, List<String> pushData) {
        // The strings go into the wrapper in list order. An empty list still yields an intent,
        // whose wrapper carries only the JSON format marker.
        return newIntent(dataType).putExtra(PUSH_DATA_KEY,
                PushProtocol.PushDataWrapper.newBuilder().setFormat(PushProtocol.PushDataWrapper.PushDataFormat.JSON)
                        .addAllJsonPushDataList(pushData).build().toByteArray());
    }

    /**
     * Given a message type and a list of push data in a GPB object, formats and returns an
     * intent that can be safely broadcasted or sent to Blur for push notification.
     * @param dataType - the message type associated with this intent (Ex: Contact Change, Calendar
     * Change, etc.)
     * @param pushData - the GPB object(s) being sent through Blur
     * @return - The formatted Intent that can be sent to Blur
     */
    public static Intent buildIntentWithGPBs(String dataType, List<Message> pushData) { 
        // Each message is serialized on its own, so the receiver gets one ByteString per message
        // in the original order and must know each message's type to parse it. The log line
        // records that type's full descriptor name.
        List<ByteString> bytePushData = new ArrayList<ByteString>();
        for(Message message : pushData) {
            Log.i("PushIntentBuilder", "Status: " + message.getDescriptorForType().getFullName());
            bytePushData.add(message.toByteString());
        }
        
        // Marking the wrapper as GPB tells the receiver to read the byte list rather than the JSON
        // string list.
        return newIntent(dataType).putExtra(PUSH_DATA_KEY,
                PushProtocol.PushDataWrapper.newBuilder().setFormat(PushProtocol.PushDataWrapper.PushDataFormat.GPB)
                        .addAllGpbPushDataList(bytePushData).build().toByteArray());
    }

    /**
     * Returns a new intent formatted for Blur's Push mechanism.
     * @param messageType - the type of message within the intent
     * @return - the Intent with the specified dataType formatted for the BlurService
     */
    private static Intent newIntent(String messageType) {
        // setType stores the message type as the intent's MIME type, so receivers can filter on it
        // alongside the shared push action.
        return new Intent("com.motorola.blur.service.blur.Actions.PUSH_ACTION").setType(messageType);
}

}

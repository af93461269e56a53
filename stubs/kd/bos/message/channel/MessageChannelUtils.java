// Stand-in for the platform: tells whether a channel number is the email channel.
package kd.bos.message.channel;

import kd.bos.message.SendMessageContext;

public class MessageChannelUtils {

    private static final String EMAIL = "email";

    // The context is not needed to decide: the channel number alone names the email channel.
    public static boolean isEmailChannel(String channelNumber, SendMessageContext context) {
        return channelNumber != null && EMAIL.equalsIgnoreCase(channelNumber.trim());
    }
}

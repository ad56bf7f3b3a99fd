// Stand-in for the Messenger platform's thread parameters, read from a PICK intent.
package com.facebook.messenger;

import java.util.List;

public class MessengerThreadParams {
    public final String metadata;
    public final List<String> participants;

    MessengerThreadParams(String metadata, List<String> participants) {
        this.metadata = metadata;
        this.participants = participants;
    }
}

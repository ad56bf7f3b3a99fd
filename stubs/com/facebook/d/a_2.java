// Stand-in for the Messenger platform's thread parameters, read from a PICK intent.
package com.facebook.d;

import java.util.List;

public class a_2 {
    public final String c;
    public final List<String> d;

    a_2(String threadToken, List<String> participants) {
        c = threadToken;
        d = participants;
    }
}

// Stand-in for the dialog library's button names: which button of a dialog was pressed.
package com.afollestad.materialdialogs;

public enum DialogAction {
    POSITIVE, NEGATIVE
}

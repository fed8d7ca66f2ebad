package ru.torteza.gui.screen.popup.dialog;

/**
 * A dialog button: the case it reports and its caption.
 */
public class DisplayedUserCase {

    private UserCase userCase;
    private String text;

    public DisplayedUserCase(UserCase userCase, String text) {
        this.userCase = userCase;
        this.text = text;
    }

    public UserCase getUserCase() {
        return userCase;
    }

    public String getText() {
        return text;
    }
}

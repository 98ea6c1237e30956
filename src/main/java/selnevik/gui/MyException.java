package selnevik.gui;

/**
 * The checked exception of the back end: it carries the message shown to the user.
 */
public class MyException extends Exception {

    private static final long serialVersionUID = 1L;

    public MyException(String message) {
        super(message);
    }
}

package app.state;

/**
 * The TWS pairing state shared by the PAX group screen and its device list.
 */
public final class TwsState {

    /** A connect of the PAX group is under way. */
    public static boolean connecting = false;

    /** The address the TWS pairing was started on. */
    public static String joinedAddress = "";

    /** A TWS pairing command was sent and its sync is awaited. */
    public static boolean syncPending = false;

    private TwsState() {
    }
}

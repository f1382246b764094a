package net.belralia.client;

/**
 * Checked exception for client-side failures, carrying an error code.
 */
public final class ClientException  extends RuntimeException {
    
    
    /**
     * The only constructor always replaces this default.
     */
    private int code = 1;
    
    
    /**
    * Creates a client exception.
    *
    * @param code The error code
    * @param message The message of this exception
    *
    */
    public ClientException (final int code, final String message) {
        super (message);
        this.code = code;
    }
    
    
    /**
    * Gets the error code of this exception.
    *
    * @return The error code
    *
    */
    public final int getCode() {
        return code;
    }
}

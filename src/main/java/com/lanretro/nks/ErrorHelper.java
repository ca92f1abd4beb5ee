/*
 * Maps a service HTTP status and an error code from the response to a typed exception.
 * throwMatchingException scans descriptors in array order and throws for the first entry whose
 * matches accepts the pair. Every path through it ends in a throw, with IOException when no entry
 * leads to a throw. The methods and fields are all static, so callers use the enum type directly
 * rather than INSTANCE.
 */
package com.lanretro.nks;

import com.lanretro.idsc.exception.AccountNotExistException;
import com.lanretro.idsc.exception.AuthExpireException;
import com.lanretro.idsc.exception.NAGUIDMismatchException;
import com.lanretro.idsc.exception.PINInCorrectException;
import com.lanretro.idsc.exception.RatingThresholdException;
import com.lanretro.idsc.exception.ServerSideException;

import java.io.IOException;

import errors.ErrorDescriptor;

enum ErrorHelper {
    INSTANCE;

    public static final String simpleName = ErrorHelper.class.getSimpleName();
    
    /**
     * Each entry pairs a status and error code with a description and the exception class to
     * raise. Order matters because the scan stops at the first entry that matches. An entry whose
     * exception class has no branch in throwMatchingException does not throw there, so the scan
     * moves on and can end in the IOException.
     */
    public static ErrorDescriptor[] descriptors = new ErrorDescriptor[] {
        // 4xx Errors : User Error
        // 400
        new ErrorDescriptor(400, 1004, "Parameter should follow the configured length",
                IllegalArgumentException.class),
        new ErrorDescriptor(400, 1000, "UnknownHostException: Error wile decoding client IP address",
                IllegalArgumentException.class),
        new ErrorDescriptor(400, 1010, "Header:User-Agent should not be empty",
                IllegalArgumentException.class),
                
        // 401
        new ErrorDescriptor(401, 1002, "Header:Authorization should not be empty ",
                AuthExpireException.class),
        new ErrorDescriptor(401, 1003, "SSO token we parse is invalid",
                AuthExpireException.class),
        
        // 403
        new ErrorDescriptor(403, 1007, "Authorization gets failed, either in ST or PinCookie is not valid",
                NAGUIDMismatchException.class),
        new ErrorDescriptor(403, 1009, "Stored lookupKey and request lookupKey does not match",
                PINInCorrectException.class),
        new ErrorDescriptor(403, 1011, "Unauthorized attempt: token is required to create new entries",
                NAGUIDMismatchException.class),
        
        //404
        new ErrorDescriptor(404, 1008, "PinEntry is not found in database",
                AccountNotExistException.class),
        
        // 503
        new ErrorDescriptor(503, 1001, "Rate limited by Norton Key Service",
                RatingThresholdException.class),
               
        // 5xx Errors : Server side
        // 500
        new ErrorDescriptor(500, 1000, "Error while adding data in database",
                ServerSideException.class)
    };
    
    /**
     * IllegalArgumentException is unchecked, so it can be thrown without appearing in this throws
     * clause.
     */
    public static void throwMatchingException(int responseCode, int errorCode) 
            throws AuthExpireException, NAGUIDMismatchException, 
            PINInCorrectException, AccountNotExistException, 
            RatingThresholdException, ServerSideException, IOException {
        for(ErrorDescriptor descriptor : descriptors) {
            if(descriptor.matches(responseCode, errorCode)) {
                // Joins status, error code and description with colons, for example "403:1009:"
                // followed by that entry's description.
                String message = responseCode + ":" + errorCode + ":" + descriptor.getDescription();
                if (descriptor.getExceptionClass() == IllegalArgumentException.class) 
                    throw new IllegalArgumentException(message);
                if (descriptor.getExceptionClass() == AuthExpireException.class) 
                    throw new AuthExpireException(message);
                if (descriptor.getExceptionClass() == NAGUIDMismatchException.class) 
                    throw new NAGUIDMismatchException(message);
                if (descriptor.getExceptionClass() == PINInCorrectException.class) 
                    throw new PINInCorrectException(message);
                if (descriptor.getExceptionClass() == AccountNotExistException.class) 
                    throw new AccountNotExistException(message);
                if (descriptor.getExceptionClass() == RatingThresholdException.class) 
                    throw new RatingThresholdException(message);
                if (descriptor.getExceptionClass() == ServerSideException.class) 
                    throw new ServerSideException(message);
            }
        }
        // Reached when no entry matches the pair: status 409 with code 2000 gives
        // "409:2000:UnKnownException" inside an IOException.
        String message = responseCode + ":" + errorCode + ":" + "UnKnownException";
        throw new IOException(message);
    }
}

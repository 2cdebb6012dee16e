package com.me.rmm.common.api.exception;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class RMMRestExceptionMapper implements ExceptionMapper<Throwable> {

    private Logger logger = Logger.getLogger(RMMRestExceptionMapper.class.getName());
    /**
     * Handle All types of Exceptions which are in the form of Throwable. Based on the type of input and type of Exception, it will be routed to
     * different handlers.
     * @param   exception - RMMException or any java Throwable
     * @return  Error Response
     */
    @Override
    public Response toResponse(Throwable exception) {
        if (exception instanceof RMMException) {
            RMMException rmmException = (RMMException) exception;
            Response errorResponse = ApiExceptionResponseConstruction.errorResponse(rmmException);
            logger.log(Level.SEVERE, "RMM Exception has occured - ", exception);
            return errorResponse;
        }
        else {
            logger.log(Level.SEVERE, "Generic Exception in toResponse of RmmException Mapper", exception);
            return ApiExceptionResponseConstruction.errorResponse(new RMMException(exception));
        }

    }
}

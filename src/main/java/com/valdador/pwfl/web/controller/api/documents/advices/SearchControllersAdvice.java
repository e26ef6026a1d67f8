/*
 * Turns exceptions from the controllers under the documents API package, including its
 * sub-packages, into JSON RestResult bodies whose flag is false. Rights failures map to 403,
 * service and argument errors to 400, and a missing document, document class or file version to
 * 404. Rights failures get a fixed localized message, while the other handlers pass the
 * exception's own message back to the client. Every handler logs at info level.
 */
package com.valdador.pwfl.web.controller.api.documents.advices;

import com.valdador.pwfl.archive.exception.DocumentClassNotFoundException;
import com.valdador.pwfl.archive.exception.DocumentNotFoundException;
import com.valdador.pwfl.archive.exception.InvalidIndexValueException;
import com.valdador.pwfl.archive.exception.WfFileVersionNotFoundException;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.security.exception.NoRightsException;
import com.valdador.pwfl.web.security.exception.NotFullRightsException;
import com.valdador.pwfl.web.support.ajax.RestResult;

import io.swagger.annotations.Api;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice(basePackages = "com.valdador.pwfl.web.controller.api.documents")
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
@Api(hidden = true)
public class SearchControllersAdvice {
    private static final Logger log = LoggerFactory.getLogger(SearchControllersAdvice.class);

    private final MessageHelperBean messageHelper;

    /**
     * Both rights exceptions share this handler. The message key is resolved twice, once for the
     * log line and once for the body. The exception itself is not logged, so rights failures leave
     * no stack trace.
     */
    @ExceptionHandler({NotFullRightsException.class, NoRightsException.class})
    @ResponseStatus(HttpStatus.FORBIDDEN)
    @ResponseBody
    public RestResult handleNotFullRightsException(NotFullRightsException e) {
        log.info(messageHelper.getMessage("Brak_uprawnien_do_wykonania_akcji"));
        return new RestResult(false, messageHelper.getMessage("Brak_uprawnien_do_wykonania_akcji"));
    }


    /**
     * Because IllegalArgumentException is included, so are its subclasses. A NumberFormatException
     * from parsing an id, an unknown enum name passed to valueOf, or a BooleanUtils mismatch
     * inside these controllers all end here as 400 with the exception text.
     */
    @ExceptionHandler({ServiceException.class, InvalidIndexValueException.class, IllegalArgumentException.class})
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public RestResult handleBadRequest(Exception e) {
        log.info(e.getMessage(), e);
        return new RestResult(false, e.getMessage());
    }

    /**
     * Lookups that find nothing answer 404, with the exception message as the body text and the
     * full stack trace in the log.
     */
    @ExceptionHandler({DocumentNotFoundException.class, DocumentClassNotFoundException.class,
            WfFileVersionNotFoundException.class})
    @ResponseStatus(HttpStatus.NOT_FOUND)
    @ResponseBody
    public RestResult handleNotFound(Exception e) {
        log.info(e.getMessage(), e);
        return new RestResult(false, e.getMessage());
    }
}

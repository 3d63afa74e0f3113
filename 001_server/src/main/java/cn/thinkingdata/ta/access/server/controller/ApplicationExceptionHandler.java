/*
 * Turns any exception that escapes a controller into an HTTP 500 response whose body is the JSON
 * of the FAILED result code. Every failing endpoint therefore returns the same failure body.
 */
package cn.thinkingdata.ta.access.server.controller;

import cn.thinkingdata.ta.access.server.dao.ResultCode;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice
public class ApplicationExceptionHandler {
    private static final Logger logger = LogManager.getLogger();

    @ExceptionHandler(value = Exception.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    public String handlerError(HttpServletRequest req, Exception e) {
        //这里的异常不上报，统一返回失败结果
        return ResultCode.FAILED.toJsonStr();
    }
}

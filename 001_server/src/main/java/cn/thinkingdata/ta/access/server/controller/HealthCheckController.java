/*
 * Answers GET /health-check with the plain text "ok", which lets a monitor confirm that the server
 * accepts HTTP requests.
 */
package cn.thinkingdata.ta.access.server.controller;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class HealthCheckController {
    @RequestMapping(value = "/health-check", method = RequestMethod.GET)
    public String healthCheck(){
        return "ok";
    }
}

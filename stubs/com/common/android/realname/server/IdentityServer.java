/*
 * Stands in for the online identity service (an Aliyun market ID-card check) that RealNameApiHelper calls:
 * a loopback HTTP server taking the form "idNo=...&name=..." and answering respCode "0000" with the age from the
 * ID number's birth date when the number is valid, "0004" with its message otherwise.
 */
package com.common.android.realname.server;

import com.common.android.realname.utils.IDCardUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;

public final class IdentityServer {
    private static HttpServer server;

    /** Starts the service on a free loopback port (once) and returns its address, for the meta-data RealNameVerifyUrl. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/idcard", exchange -> {
                String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String id = "";
                for (String pair : form.split("&")) {
                    if (pair.startsWith("idNo=")) {
                        id = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
                    }
                }
                byte[] answer = answer(id).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
                exchange.sendResponseHeaders(200, answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            });
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/idcard";
    }

    private static String answer(String id) {
        boolean valid;
        try {
            valid = IDCardUtils.IDCardValidate(id);
        } catch (Exception e) {
            valid = false;
        }
        if (!valid) {
            return "{\"respCode\":\"0004\",\"respMessage\":\"身份证号格式错误\"}";
        }
        LocalDate birthday = LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
        int age = Period.between(birthday, LocalDate.now()).getYears();
        return "{\"respCode\":\"0000\",\"respMessage\":\"身份证信息匹配\",\"age\":\"" + age + "\"}";
    }
}

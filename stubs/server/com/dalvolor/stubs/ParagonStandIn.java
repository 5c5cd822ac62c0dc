package com.dalvolor.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for a Paragon print server, which can't be had here. HTTPS on a loopback address:
 * a GET answers 200; a POST of an IPP request (application/ipp) with Basic authorization answers
 * 200 and an IPP "successful-ok" when the credentials are the ones it was started with, else 401.
 * A request that carries a document is kept as a job: its name, its attributes and the document.
 */
public class ParagonStandIn extends StandInHttpsServer {

    /** One received print job. */
    public static class Job {
        public String name;
        public final Map<String, String> attributes = new HashMap<>();
        public byte[] document;
    }

    public final List<Job> jobs = Collections.synchronizedList(new ArrayList<Job>());
    /** How long a POST waits before it is answered. */
    public volatile int answerDelayMs = 0;
    private final String authorization;

    public ParagonStandIn(String address, int port, String user, String password) throws Exception {
        super(address, port);
        authorization = "Basic " + Base64.getEncoder().encodeToString(
                (user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        int status = 200;
        byte[] answer = "Paragon".getBytes(StandardCharsets.UTF_8);
        if ("POST".equals(exchange.getRequestMethod())) {
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
            } else if (!"application/ipp".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
                status = 400;
            } else {
                answer = receive(body);
            }
            sleep(answerDelayMs);
        }
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/ipp" : "text/plain");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** Parses the IPP request, keeps it if it carries a document, and makes the IPP answer. */
    private byte[] receive(byte[] request) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
        in.readShort();                       // version
        in.readShort();                       // operation
        int requestId = in.readInt();
        Job job = new Job();
        int tag;
        while ((tag = in.read()) != 0x03) {
            if (tag < 0) {
                throw new IOException("IPP request without end of attributes");
            }
            if (tag < 0x10) {
                continue;                     // delimiter of an attribute group
            }
            byte[] name = new byte[in.readUnsignedShort()];
            in.readFully(name);
            byte[] value = new byte[in.readUnsignedShort()];
            in.readFully(value);
            String text = tag == 0x21 ? String.valueOf(ByteBuffer.wrap(value).getInt())
                    : tag == 0x22 ? String.valueOf(value[0] != 0) : new String(value, StandardCharsets.UTF_8);
            job.attributes.put(new String(name, StandardCharsets.UTF_8), text);
        }
        job.name = job.attributes.get("job-name");
        job.document = readAll(in);
        if (job.document.length > 0) {
            jobs.add(job);
        }
        // Every authorized IPP request gets successful-ok whatever its operation, and the answer
        // carries only attributes-charset, without the attributes-natural-language that an IPP
        // answer puts after it.
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        answer.write(new byte[] {1, 1, 0, 0});
        answer.write(ByteBuffer.allocate(4).putInt(requestId).array());
        answer.write(new byte[] {0x01, 0x47, 0, 18});
        answer.write("attributes-charset".getBytes(StandardCharsets.US_ASCII));
        answer.write(new byte[] {0, 5});
        answer.write("utf-8".getBytes(StandardCharsets.US_ASCII));
        answer.write(0x03);
        return answer.toByteArray();
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

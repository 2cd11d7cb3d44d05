package de.rennemex.mlfbase.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the AutoPrint SOAP 1.1 service (namespace http://tempuri.org/BusinessService/AutoPrint):
 * isKeyAvailable, getPrintEngines, createPrintJob, addPrintJobContent and executePrintJob, dispatched by
 * the SOAPAction header as a .NET service does. The plants and their print engines come from
 * stubs/data/autoprint.json; jobs are kept in memory and each executed job is recorded in {@link #printed}.
 */
public class AutoPrintBackend implements StubServer.Handler {
    static final String NS = "http://tempuri.org/BusinessService/AutoPrint";
    /** The executed jobs, one line each: "plant/engine name/template: field=value; ...". */
    public static final List<String> printed = Collections.synchronizedList(new ArrayList<>());
    private final StubServer server;
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();

    private static class Job {
        String plant;
        String engine;
        String content;
    }

    public AutoPrintBackend(StubServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange ex, String path, Map<String, String> query, byte[] body) throws IOException {
        String action = String.valueOf(ex.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
        Element call;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            call = child(child(f.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement(), "Body"), null);
        } catch (Exception e) {
            fault(ex, "no SOAP request: " + e.getMessage());
            return;
        }
        String method = action.startsWith(NS + "/") ? action.substring(NS.length() + 1) : action;
        if (call == null || !method.equals(call.getLocalName())) {
            fault(ex, "Server did not recognize the value of HTTP Header SOAPAction: " + action);
            return;
        }
        JsonObject plants = JsonParser.parseString(new String(Files.readAllBytes(server.data().resolve("autoprint.json")),
                StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("plants");
        String plant = text(call, "plantKey");
        Job job = jobs.get(String.valueOf(text(call, "printJobGuid")));
        String result;
        switch (method) {
            case "isKeyAvailable":
                result = plants.has(plant) ? "1" : "0";
                break;
            case "getPrintEngines":
                StringBuilder engines = new StringBuilder();
                if (plants.has(plant)) {
                    for (JsonElement e : plants.getAsJsonArray(plant)) {
                        engines.append("<PrintEngine><PrintEngineGuid>").append(e.getAsJsonObject().get("PrintEngineGuid").getAsString())
                                .append("</PrintEngineGuid><PrintEngineName>").append(e.getAsJsonObject().get("PrintEngineName").getAsString())
                                .append("</PrintEngineName></PrintEngine>");
                    }
                }
                result = engines.toString();
                break;
            case "createPrintJob":
                String engine = engineName(plants, plant, text(call, "PrintEngineGuid"));
                if (engine == null) {
                    fault(ex, "unknown print engine");
                    return;
                }
                Job created = new Job();
                created.plant = plant;
                created.engine = engine;
                result = UUID.randomUUID().toString();
                jobs.put(result, created);
                break;
            case "addPrintJobContent":
                if (job == null) {
                    fault(ex, "unknown print job");
                    return;
                }
                StringBuilder content = new StringBuilder(text(call, "VorlagenName") + ":");
                Element entries = child(call, "articleEntries");
                for (Element item = entries == null ? null : child(entries, null); item != null; item = next(item)) {
                    content.append(' ').append(text(item, "FieldName")).append('=').append(text(item, "FieldValue")).append(';');
                }
                job.content = content.toString();
                result = "true";
                break;
            case "executePrintJob":
                if (job == null || job.content == null) {
                    fault(ex, "unknown or empty print job");
                    return;
                }
                printed.add(job.plant + "/" + job.engine + "/" + job.content);
                jobs.values().remove(job);
                result = "1";
                break;
            default:
                fault(ex, "unknown method " + method);
                return;
        }
        StubServer.send(ex, 200, "text/xml; charset=utf-8", envelope("<" + method + "Response xmlns=\"" + NS + "\"><"
                + method + "Result>" + result + "</" + method + "Result></" + method + "Response>"));
    }

    private static String engineName(JsonObject plants, String plant, String guid) {
        if (plants.has(plant)) {
            for (JsonElement e : plants.getAsJsonArray(plant)) {
                if (e.getAsJsonObject().get("PrintEngineGuid").getAsString().equals(guid)) {
                    return e.getAsJsonObject().get("PrintEngineName").getAsString();
                }
            }
        }
        return null;
    }

    private static void fault(HttpExchange ex, String message) throws IOException {
        StubServer.send(ex, 500, "text/xml; charset=utf-8", envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
                + message.replace("&", "&amp;").replace("<", "&lt;") + "</faultstring></soap:Fault>"));
    }

    private static byte[] envelope(String body) {
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body>" + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
    }

    /** The first child element with this local name, or the first child element when name is null. */
    private static Element child(Element parent, String name) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || name.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }

    private static Element next(Element e) {
        Node n = e.getNextSibling();
        while (n != null && !(n instanceof Element)) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }

    private static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? null : e.getTextContent();
    }
}

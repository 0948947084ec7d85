/*
 * A stand-in for a MantisBT server, which is a PHP web application that no registry here serves.
 * It answers the four operations of the MantisConnect SOAP API that the plugin calls, at
 * /api/soap/mantisconnect.php, building every answer from a data file loaded at start.
 *
 * Start: java stubs/mantis/MantisServer.java <data file> <port>   (port 0 takes a free one)
 */
package mantis;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class MantisServer {

    private static final String[][] VERSION_FIELDS = {
        {"id", "xsd:integer"}, {"name", "xsd:string"}, {"date_order", "xsd:dateTime"},
        {"description", "xsd:string"}, {"released", "xsd:boolean"}, {"obsolete", "xsd:boolean"}};
    private static final String[][] ISSUE_FIELDS = {
        {"id", "xsd:integer"}, {"summary", "xsd:string"}, {"category", "xsd:string"},
        {"fixed_in_version", "xsd:string"}, {"target_version", "xsd:string"}, {"last_updated", "xsd:dateTime"}};
    private static final String[][] NOTE_FIELDS = {
        {"id", "xsd:integer"}, {"date_submitted", "xsd:dateTime"}, {"last_modified", "xsd:dateTime"}};
    private static final String[][] REF_FIELDS = {{"id", "xsd:integer"}, {"name", "xsd:string"}};

    private final Element data;
    private final HttpServer server;

    public MantisServer(File dataFile, int port) throws Exception {
        data = builder().parse(dataFile).getDocumentElement();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/soap/mantisconnect.php", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        MantisServer server = new MantisServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Mantis stand-in serving on port " + server.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            Element call = firstChild((Element) builder().parse(exchange.getRequestBody()).getElementsByTagNameNS("*", "Body").item(0));
            Map<String, String> params = new HashMap<>();
            // The username and password parameters land here like any other and are never checked,
            // whereas MantisBT's MantisConnect rejects a call that lacks valid credentials.
            for (Element param : children(call, null)) {
                params.put(param.getLocalName(), param.getTextContent());
            }
            String operation = call.getLocalName();
            body = "<tns:" + operation + "Response>" + answer(operation, params) + "</tns:" + operation + "Response>";
        } catch (Exception e) {
            status = 500;
            body = "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Server</faultcode><faultstring>" + escape(e.getMessage()) + "</faultstring></SOAP-ENV:Fault>";
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\""
            + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
            + " xmlns:tns=\"http://futureware.biz/mantisconnect\""
            + " SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
            + "<SOAP-ENV:Body>" + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String operation, Map<String, String> params) {
        switch (operation) {
            case "mc_project_get_id_from_name":
                Element named = project("name", params.get("project_name"));
                return value("return", "xsd:integer", named == null ? "0" : named.getAttribute("id"));
            case "mc_project_get_released_versions":
            case "mc_project_get_unreleased_versions":
                String released = String.valueOf(operation.equals("mc_project_get_released_versions"));
                List<String> versions = new ArrayList<>();
                for (Element version : children(project("id", params.get("project_id")), "version")) {
                    if (released.equals(version.getAttribute("released"))) {
                        versions.add(struct("item", "ProjectVersionData", version, VERSION_FIELDS,
                            value("project_id", "xsd:integer", params.get("project_id"))));
                    }
                }
                return array("return", "ProjectVersionData", versions);
            case "mc_project_get_issues":
                List<Element> issues = children(project("id", params.get("project_id")), "issue");
                int perPage = Integer.parseInt(params.get("per_page"));
                int from = Math.min((Integer.parseInt(params.get("page_number")) - 1) * perPage, issues.size());
                List<String> page = new ArrayList<>();
                for (Element issue : issues.subList(from, Math.min(from + perPage, issues.size()))) {
                    page.add(issue(issue));
                }
                return array("return", "IssueData", page);
            // Only the four operations above are answered; any other call gets a SOAP fault with
            // status 500, while MantisBT serves the whole MantisConnect API.
            default:
                throw new IllegalArgumentException("Operation not served by the Mantis stand-in: " + operation);
        }
    }

    /**
     * An issue carries only the fields in ISSUE_FIELDS that the data file sets, plus its handler,
     * notes and tags, whereas MantisBT's IssueData also holds the project, status, reporter and
     * other fields.
     */
    private static String issue(Element issue) {
        StringBuilder extra = new StringBuilder();
        if (issue.hasAttribute("handler")) {
            extra.append("<handler xsi:type=\"tns:AccountData\">").append(value("name", "xsd:string", issue.getAttribute("handler"))).append("</handler>");
        }
        List<String> notes = new ArrayList<>();
        for (Element note : children(issue, "note")) {
            notes.add(struct("item", "IssueNoteData", note, NOTE_FIELDS, value("text", "xsd:string", note.getTextContent())));
        }
        List<String> tags = new ArrayList<>();
        for (Element tag : children(issue, "tag")) {
            tags.add(struct("item", "ObjectRef", tag, REF_FIELDS, ""));
        }
        extra.append(array("notes", "IssueNoteData", notes)).append(array("tags", "ObjectRef", tags));
        return struct("item", "IssueData", issue, ISSUE_FIELDS, extra.toString());
    }

    /** An element of the given type holding each field that the data element has as an attribute, then extra. */
    private static String struct(String name, String type, Element source, String[][] fields, String extra) {
        StringBuilder xml = new StringBuilder("<" + name + " xsi:type=\"tns:" + type + "\">");
        for (String[] field : fields) {
            if (source.hasAttribute(field[0])) {
                xml.append(value(field[0], field[1], source.getAttribute(field[0])));
            }
        }
        return xml.append(extra).append("</").append(name).append(">").toString();
    }

    private static String array(String name, String type, List<String> items) {
        return "<" + name + " xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"tns:" + type + "[" + items.size() + "]\">"
            + String.join("", items) + "</" + name + ">";
    }

    private static String value(String name, String type, String text) {
        return "<" + name + " xsi:type=\"" + type + "\">" + escape(text) + "</" + name + ">";
    }

    private Element project(String attribute, String value) {
        for (Element project : children(data, "project")) {
            if (project.getAttribute(attribute).equals(value)) {
                return project;
            }
        }
        return null;
    }

    /** The child elements of parent, only those of the given name unless it is null; none for a null parent. */
    private static List<Element> children(Element parent, String name) {
        List<Element> children = new ArrayList<>();
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (name == null || name.equals(node.getLocalName()))) {
                children.add((Element) node);
            }
        }
        return children;
    }

    private static Element firstChild(Element parent) {
        return children(parent, null).get(0);
    }

    private static DocumentBuilder builder() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder();
    }

    private static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}

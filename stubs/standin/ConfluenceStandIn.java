/*
 * Stand-in for Confluence (the host, which no registry serves): the start. It runs embedded Tomcat on
 * localhost and does for the plug-in's WebWork actions, read from its atlassian-plugin.xml, what Confluence
 * does per request, and no more. Beside it, Tomcat's own WebdavServlet serves a folder of this machine
 * at /webdav as the remote server. Settings: -Dport (8090) and -Ddata (target/confluence-data).
 */
package standin;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ConfluenceSidManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.FileUploadManager;
import com.atlassian.confluence.pages.actions.PageAware;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.license.License;
import com.atlassian.license.LicenseManager;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.webwork.config.Configuration;
import com.opensymphony.webwork.dispatcher.multipart.MultiPartRequestWrapper;
import com.opensymphony.webwork.interceptor.ServletRequestAware;
import com.opensymphony.xwork.Action;
import com.opensymphony.xwork.ActionContext;
import com.opensymphony.xwork.Validateable;
import com.opensymphony.xwork.ValidationAware;
import com.opensymphony.xwork.util.LocalizedTextUtil;
import com.opensymphony.xwork.util.OgnlValueStack;
import com.opensymphony.xwork.util.TextParseUtil;

import java.io.File;
import java.io.InputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.log.NullLogChute;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConfluenceStandIn extends HttpServlet {

    private final Map<String, Element> actions = new HashMap<>();
    private final VelocityEngine velocity = new VelocityEngine();
    private final AttachmentManager attachmentManager;

    public ConfluenceStandIn(AttachmentManager attachmentManager) {
        this.attachmentManager = attachmentManager;
    }

    public static void main(String[] args) throws Exception {
        Tomcat tomcat = start(Integer.getInteger("port", 8090), new File(System.getProperty("data", "target/confluence-data")));
        System.out.println("Confluence stand-in on http://localhost:" + tomcat.getConnector().getLocalPort() + "/");
        tomcat.getServer().await();
    }

    /** Starts the host on localhost (port 0: a free one) with its web root, attachments and WebDAV folder in data. */
    public static Tomcat start(int port, File data) throws Exception {
        File webRoot = new File(data, "webroot");
        File webDav = new File(data, "webdav");
        webRoot.mkdirs();
        webDav.mkdirs();
        File sidFile = new File(data, "sid");
        if (!sidFile.exists()) {
            String hex = UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
            Files.writeString(sidFile.toPath(), hex.replaceAll("(.{4})(?!$)", "$1-"));
        }
        AttachmentManager attachmentManager = new AttachmentManager(new File(data, "attachments"));
        ContainerManager.registerComponent("bandanaManager", new BandanaManager());
        ContainerManager.registerComponent("sidManager", new ConfluenceSidManager(Files.readString(sidFile.toPath())));
        ContainerManager.registerComponent("attachmentManager", attachmentManager);
        ContainerManager.registerComponent("fileUploadManager", new FileUploadManager(attachmentManager));
        // this Confluence's own licence, for ten users
        LicenseManager.getInstance().setLicense("CONF", new License(10));

        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(new File(data, "tomcat").getAbsolutePath());
        tomcat.setPort(port);
        tomcat.getConnector().setProperty("address", "localhost");
        Context confluence = tomcat.addContext("", webRoot.getAbsolutePath());
        confluence.setParentClassLoader(ConfluenceStandIn.class.getClassLoader());
        Tomcat.addServlet(confluence, "confluence", new ConfluenceStandIn(attachmentManager));
        confluence.addServletMappingDecoded("/", "confluence");
        Context remote = tomcat.addContext("/webdav", webDav.getAbsolutePath());
        Tomcat.addDefaultMimeTypeMappings(remote);
        Wrapper webDavServlet = Tomcat.addServlet(remote, "webdav", new WebdavServlet());
        webDavServlet.addInitParameter("listings", "true");
        webDavServlet.setLoadOnStartup(1);
        remote.addServletMappingDecoded("/*", "webdav");
        tomcat.start();
        return tomcat;
    }

    @Override
    public void init() throws ServletException {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("atlassian-plugin.xml")) {
            Element plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            NodeList packages = plugin.getElementsByTagName("package");
            for (int i = 0; i < packages.getLength(); i++) {
                Element xworkPackage = (Element) packages.item(i);
                NodeList packageActions = xworkPackage.getElementsByTagName("action");
                for (int j = 0; j < packageActions.getLength(); j++) {
                    Element action = (Element) packageActions.item(j);
                    actions.put(xworkPackage.getAttribute("namespace") + "/" + action.getAttribute("name") + ".action", action);
                }
            }
            NodeList resources = plugin.getElementsByTagName("resource");
            for (int i = 0; i < resources.getLength(); i++) {
                Element resource = (Element) resources.item(i);
                if (resource.getAttribute("type").equals("i18n")) {
                    LocalizedTextUtil.addDefaultResourceBundle(resource.getAttribute("location"));
                }
            }
        } catch (Exception e) {
            throw new ServletException("Cannot read atlassian-plugin.xml", e);
        }
        velocity.setProperty("resource.loader", "class");
        velocity.setProperty("class.resource.loader.class", ClasspathResourceLoader.class.getName());
        velocity.setProperty("runtime.log.logsystem.class", NullLogChute.class.getName());
        velocity.init();
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // sign-in is not rebuilt: os_username signs that user in for the session, with no password
        HttpSession session = request.getSession();
        if (request.getParameter("os_username") != null) {
            session.setAttribute("os_username", request.getParameter("os_username"));
        }
        String userName = (String) session.getAttribute("os_username");
        AuthenticatedUserThreadLocal.setUser(userName == null || userName.isEmpty() ? null : new User(userName));

        String path = request.getRequestURI().substring(request.getContextPath().length());
        if (path.equals("/pages/viewpageattachments.action")) {
            listAttachments(new AbstractPage(Long.parseLong(request.getParameter("pageId"))), response);
        } else if (actions.containsKey(path)) {
            try {
                serveAction(actions.get(path), request, response);
            } catch (Exception e) {
                throw new ServletException(e);
            }
        } else {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    private void serveAction(Element action, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String contentType = request.getContentType();
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            File saveDir = (File) getServletContext().getAttribute(ServletContext.TEMPDIR);
            request = new MultiPartRequestWrapper(request, saveDir.getAbsolutePath(),
                    Integer.parseInt(Configuration.getString("webwork.multipart.maxSize")));
        }
        Object bean = Class.forName(action.getAttribute("class")).getDeclaredConstructor().newInstance();
        OgnlValueStack stack = new OgnlValueStack();
        stack.push(bean);
        ActionContext.setContext(new ActionContext(stack.getContext()));
        ServletActionContext.setRequest(request);
        ServletActionContext.setResponse(response);

        // components by setter name, the page of pageId, the request, then the parameters
        for (Method setter : bean.getClass().getMethods()) {
            String name = setter.getName();
            if (name.startsWith("set") && name.length() > 3 && setter.getParameterCount() == 1) {
                // Only the four components registered in start can be set here, matched by setter
                // name; Confluence's container offers many more.
                Object component = ContainerManager.getComponent(Character.toLowerCase(name.charAt(3)) + name.substring(4));
                if (component != null && setter.getParameterTypes()[0].isInstance(component)) {
                    setter.invoke(bean, component);
                }
            }
        }
        // Any pageId becomes a page from the number alone, with no lookup or permission check,
        // whereas Confluence loads the page and checks that the user may view it.
        if (bean instanceof PageAware && request.getParameter("pageId") != null) {
            ((PageAware) bean).setPage(new AbstractPage(Long.parseLong(request.getParameter("pageId"))));
        }
        if (bean instanceof ServletRequestAware) {
            ((ServletRequestAware) bean).setServletRequest(request);
        }
        for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
            // Only names of word characters are set, so a dotted name such as server.name is
            // dropped here, whereas WebWork's parameter interceptor sets such nested paths.
            if (parameter.getKey().matches("\\w+")) {
                stack.setValue(parameter.getKey(), parameter.getValue());
            }
        }

        String method = action.getAttribute("method").isEmpty() ? "execute" : action.getAttribute("method");
        String result = null;
        if (method.equals("execute") && bean instanceof Validateable) {
            ((Validateable) bean).validate();
            if (((ValidationAware) bean).hasErrors()) {
                result = Action.INPUT;
            }
        }
        if (result == null) {
            result = (String) bean.getClass().getMethod(method).invoke(bean);
        }

        NodeList results = action.getElementsByTagName("result");
        for (int i = 0; i < results.getLength(); i++) {
            Element view = (Element) results.item(i);
            if (view.getAttribute("name").equals(result)) {
                String location = TextParseUtil.translateVariables(view.getTextContent().trim(), stack);
                // Only redirect is told apart here; every other result type is rendered as a
                // Velocity template, whereas WebWork also has types such as dispatcher and chain.
                if (view.getAttribute("type").equals("redirect")) {
                    response.sendRedirect(location);
                } else {
                    // The template gets only action, req and generalUtil, undecorated; Confluence
                    // puts more objects into the context and wraps the page in its site layout.
                    VelocityContext context = new VelocityContext();
                    context.put("action", bean);
                    context.put("req", request);
                    context.put("generalUtil", new GeneralUtil());
                    response.setContentType("text/html;charset=UTF-8");
                    velocity.getTemplate(location, "UTF-8").merge(context, response.getWriter());
                }
                return;
            }
        }
        throw new ServletException("No result \"" + result + "\" for the action " + action.getAttribute("name"));
    }

    /** Confluence's page-attachments view, as a plain list. */
    private void listAttachments(AbstractPage page, HttpServletResponse response) throws IOException {
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.println("<html><body><h1>Attachments of page " + page.getId() + "</h1><ul>");
        File[] files = attachmentManager.getFolder(page).listFiles();
        for (File file : files == null ? new File[0] : files) {
            out.println("<li>" + GeneralUtil.htmlEncode(file.getName()) + " (" + file.length() + " bytes)</li>");
        }
        out.println("</ul></body></html>");
    }
}

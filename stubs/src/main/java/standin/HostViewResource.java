// The stand-in host's rendered pages: a page's view with its web resources, downloads, web resources and XWork actions.
package standin;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.confluence.util.velocity.VelocityUtils;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import org.apache.tika.Tika;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.w3c.dom.Element;

@Path("/")
public class HostViewResource {

    private final PluginDescriptor descriptor;
    private final HostContent content;
    private final HostStorageFormat storageFormat;
    private final HostWebResources webResources;
    private final HostDownloads downloads;
    private final AutowireCapableBeanFactory beans;
    private final Tika tika = new Tika();

    public HostViewResource(PluginDescriptor descriptor, HostContent content, HostStorageFormat storageFormat,
                            HostWebResources webResources, HostDownloads downloads, AutowireCapableBeanFactory beans) {
        this.descriptor = descriptor;
        this.content = content;
        this.storageFormat = storageFormat;
        this.webResources = webResources;
        this.downloads = downloads;
        this.beans = beans;
    }

    /**
     * The page's body with its macros run for the output type ("display", "pdf" or "word"), and
     * the web-resource files of every context the render required.
     */
    @GET
    @Path("pages/viewpage.action")
    @Produces(MediaType.TEXT_HTML)
    public String viewPage(@QueryParam("pageId") long pageId, @QueryParam("outputType") @DefaultValue("display") String outputType) {
        ContentEntityObject page = content.getById(pageId);
        if (!(page instanceof Page)) {
            throw new NotFoundException();
        }
        webResources.takeRequiredContexts();
        String body = storageFormat.convertStorageToView(page.getBodyAsString(), new HostConversionContext(outputType));
        StringBuilder head = new StringBuilder();
        Set<String> contexts = webResources.takeRequiredContexts();
        // Only the plug-in's own web-resource modules are looked at, their dependencies are not
        // followed, and each file is linked on its own; Confluence also adds its own resources and
        // usually serves them batched.
        for (Element module : descriptor.modules("web-resource")) {
            if (PluginDescriptor.texts(module, "context").stream().anyMatch(contexts::contains)) {
                for (Element resource : PluginDescriptor.children(module, "resource")) {
                    String url = "/download/resources/" + descriptor.getKey() + ":" + module.getAttribute("key") + "/" + resource.getAttribute("name");
                    head.append(url.endsWith(".css") ? "<link rel=\"stylesheet\" href=\"" + url + "\">" : "<script src=\"" + url + "\"></script>");
                }
            }
        }
        // Only a title, the linked resources and the converted body are returned, without the
        // header, sidebar or other layout of a Confluence page.
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + HtmlUtil.htmlEncode(page.getDisplayTitle()) + "</title>"
            + head + "</head><body>" + body + "</body></html>";
    }

    @GET
    @Path("download/temp/{name}")
    public Response download(@PathParam("name") String name) {
        File file = downloads.getFile(name);
        if (file == null) {
            throw new NotFoundException();
        }
        return Response.ok(file, tika.detect(name)).build();
    }

    @GET
    @Path("download/resources/{module}/{name}")
    public Response webResource(@PathParam("module") String module, @PathParam("name") String name) {
        for (Element resource : PluginDescriptor.children(descriptor.webResource(module), "resource")) {
            if (resource.getAttribute("name").equals(name)) {
                InputStream file = HostViewResource.class.getResourceAsStream(resource.getAttribute("location"));
                if (file != null) {
                    return Response.ok(file, tika.detect(name)).build();
                }
            }
        }
        throw new NotFoundException();
    }

    /**
     * An XWork action of the descriptor: made with its setters autowired, its method run, and the
     * view of the result it names rendered with the action as "action".
     */
    @GET
    @Path("{action: .+\\.action}")
    @Produces(MediaType.TEXT_HTML)
    public String action(@PathParam("action") String path) throws Exception {
        for (Element xwork : descriptor.modules("xwork")) {
            for (Element actionPackage : PluginDescriptor.children(xwork, "package")) {
                for (Element action : PluginDescriptor.children(actionPackage, "action")) {
                    if (("/" + path).equals(actionPackage.getAttribute("namespace") + "/" + action.getAttribute("name") + ".action")) {
                        // Request parameters are not bound to the action here and no interceptors
                        // run, unlike XWork, which sets the parameters through the action's
                        // setters before its method runs.
                        Object instance = beans.createBean(Class.forName(action.getAttribute("class")), AutowireCapableBeanFactory.AUTOWIRE_BY_TYPE, false);
                        String method = action.getAttribute("method").isEmpty() ? "execute" : action.getAttribute("method");
                        String result = (String) instance.getClass().getMethod(method).invoke(instance);
                        for (Element view : PluginDescriptor.children(action, "result")) {
                            if (view.getAttribute("name").equals(result)) {
                                return VelocityUtils.getRenderedTemplate(view.getTextContent().trim(), Map.of("action", instance));
                            }
                        }
                        throw new IllegalStateException("The action " + path + " has no view for " + result);
                    }
                }
            }
        }
        throw new NotFoundException();
    }
}

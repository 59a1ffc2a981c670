// The stand-in host's own pages around the plug-in's jobs: create a page, list, fetch and remove its attachments.
package standin;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Page;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@Path("/")
public class HostPagesResource {

    private final HostContent content;

    public HostPagesResource(HostContent content) {
        this.content = content;
    }

    /**
     * Creates a page from "spaceKey", "title" and "body" (storage format).
     */
    @POST
    @Path("host/pages")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, Object> createPage(Map<String, String> page) {
        Page created = content.createPage(page.get("spaceKey"), page.get("title"), page.get("body"));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("id", created.getId());
        result.put("title", created.getDisplayTitle());
        result.put("url", created.getUrlPath());
        return result;
    }

    @GET
    @Path("host/pages/{pageId}/attachments")
    @Produces(MediaType.APPLICATION_JSON)
    public List<Map<String, Object>> attachments(@PathParam("pageId") long pageId) {
        return content.getAttachments(page(pageId)).stream().map(attachment -> {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("id", attachment.getId());
            result.put("fileName", attachment.getDisplayTitle());
            result.put("mediaType", attachment.getMediaType());
            result.put("comment", attachment.getComment());
            result.put("versions", content.getVersions(attachment).size());
            result.put("url", attachment.getUrlPath());
            return result;
        }).collect(Collectors.toList());
    }

    /**
     * Removes the attachment as a user does, which publishes AttachmentRemoveEvent.
     */
    @DELETE
    @Path("host/attachments/{attachmentId}")
    public Response removeAttachment(@PathParam("attachmentId") long attachmentId) {
        content.removeAttachment(attachment(attachmentId));
        return Response.noContent().build();
    }

    @GET
    @Path("download/attachments/{pageId}/{fileName}")
    public Response download(@PathParam("pageId") long pageId, @PathParam("fileName") String fileName) {
        Attachment attachment = content.getAttachments(page(pageId)).stream()
            .filter(candidate -> candidate.getDisplayTitle().equals(fileName))
            .findFirst()
            .orElseThrow(NotFoundException::new);
        // Always serves the latest version; Confluence's download path also takes a version query
        // parameter, which this stub does not read, and here the file is matched by display title,
        // first match winning.
        List<byte[]> versions = content.getVersions(attachment);
        return Response.ok(versions.get(versions.size() - 1), attachment.getMediaType()).build();
    }

    private ContentEntityObject page(long pageId) {
        ContentEntityObject page = content.getById(pageId);
        if (!(page instanceof Page)) {
            throw new NotFoundException();
        }
        return page;
    }

    private Attachment attachment(long attachmentId) {
        Attachment attachment = content.getAttachment(attachmentId);
        if (attachment == null) {
            throw new NotFoundException();
        }
        return attachment;
    }
}

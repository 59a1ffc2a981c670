// Stand-in for Confluence's pages and attachments, kept in memory.
package standin;

import com.atlassian.confluence.api.model.content.AttachmentUpload;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.service.content.AttachmentService;
import com.atlassian.confluence.api.service.exceptions.ServiceException;
import com.atlassian.confluence.content.service.PageService;
import com.atlassian.confluence.content.service.page.PageLocator;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.attachment.AttachmentRemoveEvent;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.event.api.EventPublisher;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * Pages are indexed when they are saved. Each attachment keeps the bytes of all its versions, the
 * current one last.
 */
public class HostContent implements PageManager, PageService, AttachmentService, AttachmentManager {

    private final AtomicLong ids = new AtomicLong(100);
    private final Map<Long, ContentEntityObject> content = new ConcurrentHashMap<>();
    private final Map<Long, List<byte[]>> versions = new ConcurrentHashMap<>();
    private final ConfluenceIndexer indexer;
    private final EventPublisher eventPublisher;

    public HostContent(ConfluenceIndexer indexer, EventPublisher eventPublisher) {
        this.indexer = indexer;
        this.eventPublisher = eventPublisher;
    }

    public Page createPage(String spaceKey, String title, String storageFormatBody) {
        Page page = new Page();
        page.setId(ids.incrementAndGet());
        page.setSpaceKey(spaceKey);
        page.setTitle(title);
        page.setBodyAsString(storageFormatBody);
        page.setUrlPath("/pages/viewpage.action?pageId=" + page.getId());
        page.setLastModificationDate(new Date());
        content.put(page.getId(), page);
        // The page is indexed at once, so a search right after createPage already finds it, unlike
        // Confluence, which indexes through a queue that is flushed later.
        indexer.index(page);
        return page;
    }

    @Override
    public ContentEntityObject getById(long id) {
        return content.get(id);
    }

    @Override
    public PageLocator getTitleAndSpaceKeyPageLocator(String spaceKey, String title) {
        return () -> content.values().stream()
            .filter(entity -> entity instanceof Page)
            .map(Page.class::cast)
            .filter(page -> page.getSpaceKey().equals(spaceKey) && page.getDisplayTitle().equals(title))
            .findFirst()
            .orElse(null);
    }

    @Override
    public PageResponse<Content> addAttachments(ContentId contentId, Collection<AttachmentUpload> uploads) {
        // No permission is checked, unlike Confluence's AttachmentService, which refuses an upload
        // by a user who may not add attachments to that content.
        ContentEntityObject container = content.get(contentId.asLong());
        if (container == null) {
            throw new ServiceException("No content with id " + contentId.asLong());
        }
        List<Content> added = new ArrayList<>();
        for (AttachmentUpload upload : uploads) {
            // As in Confluence, a new attachment may not take the name of one the page already has.
            if (getAttachments(container).stream().anyMatch(existing -> existing.getDisplayTitle().equals(upload.getName()))) {
                throw new ServiceException("Cannot add a new attachment with same file name as an existing attachment: " + upload.getName());
            }
            Attachment attachment = new Attachment();
            attachment.setId(ids.incrementAndGet());
            attachment.setTitle(upload.getName());
            attachment.setContainer(container);
            attachment.setCreator(AuthenticatedUserThreadLocal.get());
            attachment.setMediaType(upload.getMediaType());
            attachment.setComment(upload.getComment());
            attachment.setUrlPath("/download/attachments/" + container.getId() + "/" + URLEncoder.encode(upload.getName(), StandardCharsets.UTF_8).replace("+", "%20"));
            try {
                byte[] data = Files.readAllBytes(upload.getFile().toPath());
                attachment.setFileSize(data.length);
                versions.put(attachment.getId(), new CopyOnWriteArrayList<>(List.of(data)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            content.put(attachment.getId(), attachment);
            added.add(new Content(ContentId.of(attachment.getId())));
        }
        return () -> added;
    }

    @Override
    public Attachment getAttachment(long id) {
        ContentEntityObject found = content.get(id);
        return found instanceof Attachment ? (Attachment) found : null;
    }

    /**
     * The attachment becomes its new version; the bytes of the previous version stay as history.
     */
    @Override
    public void saveAttachment(Attachment attachment, Attachment previousVersion, InputStream data) throws IOException {
        // previousVersion is ignored and each version's bytes are kept under the attachment's own
        // id, unlike Confluence, which keeps an older version as a separate attachment object.
        versions.computeIfAbsent(attachment.getId(), id -> new CopyOnWriteArrayList<>()).add(data.readAllBytes());
        attachment.setLastModificationDate(new Date());
        content.put(attachment.getId(), attachment);
    }

    @Override
    public void removeAttachmentFromServer(Attachment attachment) {
        content.remove(attachment.getId());
        versions.remove(attachment.getId());
    }

    /**
     * Removes the attachment as a user does in Confluence, which publishes AttachmentRemoveEvent.
     */
    public void removeAttachment(Attachment attachment) {
        removeAttachmentFromServer(attachment);
        eventPublisher.publish(new AttachmentRemoveEvent(attachment));
    }

    public List<Attachment> getAttachments(ContentEntityObject container) {
        return content.values().stream()
            .filter(entity -> entity instanceof Attachment && ((Attachment) entity).getContainer().getId() == container.getId())
            .map(Attachment.class::cast)
            .collect(Collectors.toList());
    }

    /**
     * The bytes of each version of the attachment, the current one last.
     */
    public List<byte[]> getVersions(Attachment attachment) {
        return versions.getOrDefault(attachment.getId(), List.of());
    }
}

// Stand-in for Confluence's attachment service.
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.content.AttachmentUpload;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.pagination.PageResponse;

import java.util.Collection;

/**
 * Only addAttachments is declared; Confluence's AttachmentService also finds, updates and deletes
 * attachments.
 */
public interface AttachmentService {

    PageResponse<Content> addAttachments(ContentId contentId, Collection<AttachmentUpload> uploads);
}

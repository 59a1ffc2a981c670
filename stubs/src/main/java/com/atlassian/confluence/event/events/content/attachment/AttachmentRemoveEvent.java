// Stand-in for the event Confluence publishes when an attachment is removed.
package com.atlassian.confluence.event.events.content.attachment;

import com.atlassian.confluence.pages.Attachment;

public class AttachmentRemoveEvent {

    private final Attachment attachment;

    public AttachmentRemoveEvent(Attachment attachment) {
        this.attachment = attachment;
    }

    public Attachment getAttachment() {
        return attachment;
    }
}

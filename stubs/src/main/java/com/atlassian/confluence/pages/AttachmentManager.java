// Stand-in for Confluence's attachment manager.
package com.atlassian.confluence.pages;

import java.io.IOException;
import java.io.InputStream;

public interface AttachmentManager {

    Attachment getAttachment(long id);

    void saveAttachment(Attachment attachment, Attachment previousVersion, InputStream data) throws IOException;

    void removeAttachmentFromServer(Attachment attachment);
}

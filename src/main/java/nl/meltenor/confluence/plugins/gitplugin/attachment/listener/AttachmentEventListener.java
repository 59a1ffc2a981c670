/*
 * Keeps GitAttachment records in step with Confluence: when an attachment is removed, its matching
 * record, if one exists, is deleted too. Spring calls afterPropertiesSet once the bean is built,
 * which registers it with the event publisher, and destroy unregisters it. Events reach
 * onAttachmentRemoved only between those two calls.
 */
package nl.meltenor.confluence.plugins.gitplugin.attachment.listener;

import com.atlassian.confluence.event.events.content.attachment.AttachmentRemoveEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;

import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;

import nl.meltenor.confluence.plugins.gitplugin.attachment.dao.GitAttachmentDao;
import nl.meltenor.confluence.plugins.gitplugin.core.GitAttachment;
import nl.meltenor.confluence.plugins.gitplugin.git.jobs.PullJob;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

@Named
public class AttachmentEventListener implements InitializingBean, DisposableBean {
    private static final Logger LOGGER = LoggerFactory.getLogger(PullJob.class);

    @ConfluenceImport private final EventPublisher eventPublisher;
    private final GitAttachmentDao gitAttachmentDao;

    @Inject
    public AttachmentEventListener(
        @ComponentImport EventPublisher eventPublisher,
        GitAttachmentDao gitAttachmentDao
    ) {
        this.eventPublisher = eventPublisher;
        this.gitAttachmentDao = gitAttachmentDao;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        LOGGER.debug("Register AttachmentEventListener");
        // Without registering, the publisher never calls the @EventListener method and records
        // would outlive their attachments.
        eventPublisher.register(this);
    }

    @EventListener
    public void onAttachmentRemoved(AttachmentRemoveEvent attachmentRemoveEvent) {
        LOGGER.debug("On attachment removed id={}", attachmentRemoveEvent.getAttachment().getId());

        // Lookup uses the Confluence attachment id; attachments that have no GitAttachment record
        // give an empty Optional and are ignored.
        Optional<GitAttachment> optional = gitAttachmentDao.get(attachmentRemoveEvent.getAttachment().getId());

        if(optional.isPresent()) {
            LOGGER.debug("On attachment removed id={} is gitAttachment is present en will be deleted", attachmentRemoveEvent.getAttachment().getId());
            // Only the record is deleted here; the Confluence attachment itself is the one whose
            // removal raised the event.
            gitAttachmentDao.delete(optional.get());
        }
    }

    @Override
    public void destroy() throws Exception {
        LOGGER.debug("Unregister AttachmentEventListener");
        // Unregistering stops the publisher from delivering events to a bean that Spring has
        // already destroyed.
        eventPublisher.unregister(this);
    }

}

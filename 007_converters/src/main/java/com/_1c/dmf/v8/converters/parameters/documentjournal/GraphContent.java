/*
 * Maps each document id to the id of the property that fills a document journal column. The
 * constructor builds the map from a collection of document/property pairs, and getPropertyId looks
 * a document up in it.
 */
package com._1c.dmf.v8.converters.parameters.documentjournal;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Содержимое графы журнала документов. Хранит соответствие идентификатора документа идентификатору свойства.
 */
public class GraphContent {
    private Map<UUID, UUID> content;

    public GraphContent(Collection<DocumentGraphInfo> content) {
        checkNotNull(content, "content must not be null");
        // Collectors.toMap throws IllegalStateException if two pairs share a document id, so each
        // document may appear only once.
        this.content = content.stream()
                .collect(Collectors.toMap(DocumentGraphInfo::getDocumentId, DocumentGraphInfo::getPropertyId));
    }

    /**
     * Returns null when the document is not in the map.
     */
    public UUID getPropertyId(UUID documentId) {
        return content.get(documentId);
    }

    /**
     * Информация о принадлежности документа к свойству
     */
    public static class DocumentGraphInfo {
        private UUID documentId;
        private UUID propertyId;

        public DocumentGraphInfo(UUID documentId, UUID propertyId) {
            checkNotNull(documentId, "documentId must not be null");
            checkNotNull(propertyId, "propertyId must not be null");
            this.documentId = documentId;
            this.propertyId = propertyId;
        }

        public UUID getDocumentId() {
            return documentId;
        }

        public UUID getPropertyId() {
            return propertyId;
        }
    }
}

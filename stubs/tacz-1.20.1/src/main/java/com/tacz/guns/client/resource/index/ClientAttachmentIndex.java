// Stand-in for the gun mod's ClientAttachmentIndex (a loaded attachment: model, texture, low-detail model), written from the mod's callers.
package com.tacz.guns.client.resource.index;

import com.tacz.guns.client.model.BedrockAttachmentModel;

import net.minecraft.resources.ResourceLocation;

import org.apache.commons.lang3.tuple.Pair;

public class ClientAttachmentIndex {
    private final BedrockAttachmentModel attachmentModel;
    private final ResourceLocation modelTexture;
    private final Pair<BedrockAttachmentModel, ResourceLocation> lodModel;

    public ClientAttachmentIndex(BedrockAttachmentModel attachmentModel, ResourceLocation modelTexture,
                                 Pair<BedrockAttachmentModel, ResourceLocation> lodModel) {
        this.attachmentModel = attachmentModel;
        this.modelTexture = modelTexture;
        this.lodModel = lodModel;
    }

    public BedrockAttachmentModel getAttachmentModel() {
        return attachmentModel;
    }

    public ResourceLocation getModelTexture() {
        return modelTexture;
    }

    /** Null when the attachment has no low-detail model. */
    public Pair<BedrockAttachmentModel, ResourceLocation> getLodModel() {
        return lodModel;
    }
}

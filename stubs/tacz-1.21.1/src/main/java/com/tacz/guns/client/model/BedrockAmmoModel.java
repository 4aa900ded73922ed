// Stand-in for the gun mod's (1.21.1 build) BedrockAmmoModel: the model of a bullet entity.
package com.tacz.guns.client.model;

import com.tacz.guns.client.model.bedrock.BedrockModel;
import com.tacz.guns.client.model.bedrock.BedrockPart;

import java.util.List;

public class BedrockAmmoModel extends BedrockModel {
    public BedrockAmmoModel(List<BedrockPart> roots) {
        super(roots);
    }
}

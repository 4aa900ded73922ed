// Stand-in for the gun mod's BedrockAmmoModel (the model of a bullet or ammo box), written from the mod's callers.
package com.tacz.guns.client.model;

import com.tacz.guns.client.model.bedrock.BedrockModel;
import com.tacz.guns.client.model.bedrock.BedrockPart;

import java.util.List;

public class BedrockAmmoModel extends BedrockModel {
    public BedrockAmmoModel(List<BedrockPart> roots) {
        super(roots);
    }
}

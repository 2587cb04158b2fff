// Stand-in for the game's render pipeline: a name the stand-in renderer records.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {
}

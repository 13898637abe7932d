#import "Common/ShaderLib/GLSLCompat.glsllib"
#import "Common/ShaderLib/MultiSample.glsllib"

uniform COLORTEXTURE m_Texture;
uniform vec2 g_Resolution;
uniform float m_PixelSize;

varying vec2 texCoord;

void main() {
    // Every pixel of a PixelSize x PixelSize block takes the colour at the block centre.
    vec2 block = vec2(max(m_PixelSize, 1.0)) / g_Resolution;
    gl_FragColor = getColor(m_Texture, (floor(texCoord / block) + 0.5) * block);
}

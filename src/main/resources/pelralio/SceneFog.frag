#import "Common/ShaderLib/GLSLCompat.glsllib"
#import "Common/ShaderLib/MultiSample.glsllib"

uniform COLORTEXTURE m_Texture;
uniform DEPTHTEXTURE m_DepthTexture;
uniform vec4 m_FogColor;
uniform float m_FogDensity;
uniform float m_FogDistance;

varying vec2 texCoord;

const float LOG2 = 1.442695;

void main() {
    vec4 color = getColor(m_Texture, texCoord);
    float z = getDepth(m_DepthTexture, texCoord).r;
    // Depth 1.0 is the far plane: the sky (Sky bucket) or empty background. The sky has its own
    // fog settings, so those pixels are left as they are.
    if (z >= 1.0) {
        gl_FragColor = color;
        return;
    }
    // Same curve as jME's FogFilter: depth mapped with near 1 and far FogDistance, then
    // exponential-squared falloff by FogDensity.
    float d = 2.0 / (m_FogDistance + 1.0 - z * (m_FogDistance - 1.0));
    float visible = clamp(exp2(-m_FogDensity * m_FogDensity * d * d * LOG2), 0.0, 1.0);
    gl_FragColor = mix(m_FogColor, color, visible);
}

#import "Common/ShaderLib/GLSLCompat.glsllib"

uniform vec4 m_SkyColor;
uniform vec4 m_GroundColor;
uniform vec4 m_FogColor;
uniform float m_HorizonHeight;
uniform float m_HorizonBlend;
uniform float m_UseTexture;
uniform float m_FogEnabled;
uniform float m_FogSkyAmount;
#ifdef HAS_TEXTURE
uniform sampler2D m_SkyTexture;
#endif

varying vec3 localDir;
varying vec3 worldDir;

void main() {
    // Ground below the horizon, sky above, blended across a band HorizonBlend wide.
    float y = normalize(worldDir).y;
    float halfBand = max(m_HorizonBlend, 0.001) * 0.5;
    vec4 color = mix(m_GroundColor, m_SkyColor,
                     smoothstep(m_HorizonHeight - halfBand, m_HorizonHeight + halfBand, y));
#ifdef HAS_TEXTURE
    if (m_UseTexture > 0.5) {
        // Equirectangular lookup; of two u ranges the one without a jump here is taken, so the
        // wrap seam picks no tiny mip level.
        vec3 d = normalize(localDir);
        float u = atan(d.z, d.x) / 6.2831853;
        float u1 = fract(u);
        float u2 = fract(u + 0.5) - 0.5;
        u = fwidth(u1) <= fwidth(u2) ? u1 : u2;
        color = texture2D(m_SkyTexture, vec2(u, asin(clamp(d.y, -1.0, 1.0)) / 3.1415927 + 0.5));
    }
#endif
    if (m_FogEnabled > 0.5) {
        color = mix(color, m_FogColor, m_FogSkyAmount);
    }
    gl_FragColor = vec4(color.rgb, 1.0);
}

#import "Common/ShaderLib/GLSLCompat.glsllib"

uniform mat4 g_WorldMatrix;
uniform mat4 g_ViewMatrix;
uniform mat4 g_ProjectionMatrix;

attribute vec3 inPosition;

varying vec3 localDir;
varying vec3 worldDir;

void main() {
    // w = 0 drops every translation: the sphere stays centred on the camera, only its yaw applies.
    vec4 dir = g_WorldMatrix * vec4(inPosition, 0.0);
    vec4 pos = g_ViewMatrix * dir;
    pos.w = 1.0;
    gl_Position = g_ProjectionMatrix * pos;
    localDir = inPosition;
    worldDir = dir.xyz;
}

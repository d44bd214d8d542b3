precision mediump float;
varying vec2 vTexCoord;
uniform sampler2D tex_y;
uniform sampler2D tex_u;
uniform sampler2D tex_v;
void main() {
	float y = 1.164 * (texture2D(tex_y, vTexCoord).r - 0.0625);
	float u = texture2D(tex_u, vTexCoord).r - 0.5;
	float v = texture2D(tex_v, vTexCoord).r - 0.5;
	gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0);
}

// Stand-in for the 3D engine's GLSLShader: it keeps its sources and uniforms and compiles nothing.
package com.dalrorix.jpct;

import java.util.HashMap;
import java.util.Map;

/**
 * A vertex and fragment shader pair and the uniform values set on it (last value per name).
 */
public class GLSLShader {
    private static ShaderLocator locator;

    private final String vertexSource;
    private final String fragmentSource;
    private final Map<String, Object> uniforms = new HashMap<>();

    public GLSLShader(String vertexSource, String fragmentSource) {
        this.vertexSource = vertexSource;
        this.fragmentSource = fragmentSource;
    }

    public static void setShaderLocator(ShaderLocator shaderLocator) {
        locator = shaderLocator;
    }

    public synchronized void setUniform(String name, float value) {
        uniforms.put(name, value);
    }

    /**
     * Keeps a copy of the array.
     */
    public synchronized void setUniform(String name, float[] values) {
        uniforms.put(name, values.clone());
    }
}

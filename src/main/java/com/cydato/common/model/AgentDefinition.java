package com.cydato.common.model;

import java.util.List;
import java.util.Map;

/**
 * Read-only description of an agent: its name, description, the tools it may call, the actions
 * it may take, and the input schema of each tool (tool name → JSON schema).
 */
public class AgentDefinition {

    private final String name;
    private final String description;
    private final List<String> tools;
    private final List<String> actions;
    private final Map<String, Map<String, Object>> toolSchemas;

    public AgentDefinition(String name, String description, List<String> tools, List<String> actions,
                           Map<String, Map<String, Object>> toolSchemas) {
        this.name = name;
        this.description = description;
        this.tools = tools != null ? List.copyOf(tools) : List.of();
        this.actions = actions != null ? List.copyOf(actions) : List.of();
        this.toolSchemas = toolSchemas;
    }

    public String getName() { return name; }
    public String getDescription() { return description; }
    public List<String> getTools() { return tools; }
    public List<String> getActions() { return actions; }

    /** Tool name → input JSON schema; may be null. */
    public Map<String, Map<String, Object>> getToolSchemas() { return toolSchemas; }
}

package com.cydato.common.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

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

    @JsonCreator
    public AgentDefinition(@JsonProperty("name") String name,
                           @JsonProperty("description") String description,
                           @JsonProperty("tools") List<String> tools,
                           @JsonProperty("actions") List<String> actions,
                           @JsonProperty("toolSchemas") Map<String, Map<String, Object>> toolSchemas) {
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

/*
 * fromDirective copies a Directive's text and weight into a read-only pair; a null directive
 * throws on the field access.
 */
package com.velsatro.model;

import com.velsatro.db.model.Directive;

public class DirectiveWeight {
    private String name;
    private int weight;

    public static DirectiveWeight fromDirective(Directive directive) {
        DirectiveWeight result = new DirectiveWeight();
        result.name = directive.directive;
        result.weight = directive.weight;
        return result;
    }

    public String getName() {
        return name;
    }

    public int getWeight() {
        return weight;
    }
}

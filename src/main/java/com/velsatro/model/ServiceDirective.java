/*
 * Service directive built from either a local UserDirective or an InstructionDto by copying the
 * same seven fields; only getKey is exposed for reading.
 */
package com.velsatro.model;

import com.velsatro.db.model.UserDirective;

import java.util.List;
import java.util.stream.Collectors;

public class ServiceDirective {
    private long create_time;

    public String getKey() {
        return key;
    }

    private String key;

    private List<DirectiveWeight> names;

    private String service_id;

    private String service_name;

    private int service_type;

    private long update_time;

    /**
     * Reads the argument's public fields directly, so userDirective must not be null.
     */
    public static ServiceDirective fromUserDirective(UserDirective userDirective) {
        ServiceDirective serviceDirective = new ServiceDirective();
        serviceDirective.create_time = userDirective.create_time;
        serviceDirective.service_id = userDirective.service_id;
        serviceDirective.service_type = userDirective.service_type;
        serviceDirective.service_name = userDirective.service_name;
        serviceDirective.update_time = userDirective.update_time;
        serviceDirective.key = userDirective.key;
        // A null directive list gives null names rather than an empty list; otherwise each
        // Directive maps to a DirectiveWeight in the same order.
        serviceDirective.names = userDirective.getDirectiveList() == null ? null : userDirective.getDirectiveList().stream()
                        .map(DirectiveWeight::fromDirective)
                        .collect(Collectors.toList());
        return serviceDirective;
    }


    public static ServiceDirective fromInstruction(InstructionDto instruction) {
        ServiceDirective serviceDirective = new ServiceDirective();
        serviceDirective.create_time = instruction.getCreateTime();
        serviceDirective.service_id = instruction.getServiceId();
        serviceDirective.service_type = instruction.getServiceType();
        serviceDirective.service_name = instruction.getServiceName();
        serviceDirective.update_time = instruction.getModifyTime();
        serviceDirective.key = instruction.getKey();
        // Shares the instruction's list instead of copying it, so changes to one list show in both
        // objects; a null list stays null.
        serviceDirective.names = instruction.getNames();
        return serviceDirective;
    }

}

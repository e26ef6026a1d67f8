/*
 * Stores one user's own value of one property of a system dashboard's gadget as a flat row. It
 * refers to the gadget by id and to the user by name, not through entity relations.
 */
package com.valdador.pwfl.dashboard.internal;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A user's own value of a property of a system dashboard's gadget.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "pm_system_gadget_user_property")
public class SystemGadgetUserProperty {

    @Id
    @GeneratedValue
    private Long id;

    private Long gadgetId;
    private String userName;
    private String propertyName;
    private String propertyValue;

    /**
     * Builds a row ready to persist; the id stays null until Hibernate generates it.
     */
    public SystemGadgetUserProperty(Long gadgetId, String userName, String propertyName, String propertyValue) {
        this.gadgetId = gadgetId;
        this.userName = userName;
        this.propertyName = propertyName;
        this.propertyValue = propertyValue;
    }
}

package com.valdador.plugin.dashboard;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * The value of a gadget's property, as text.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
@Embeddable
public class GadgetProperty {

    @Column(name = "property_value")
    private String value;
}

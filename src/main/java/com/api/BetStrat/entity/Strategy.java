/*
 * JPA entity with only an assigned id, which Team rows reference.
 */
package com.api.BetStrat.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class Strategy {

    @Id
    private Long id;
}

/*
 * Immutable holder of three strings, with Lombok getters and a constructor taking displayName, id
 * and param in that order.
 */
package de.is2.sign.service;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One entry of the system check list: the shown name, the id (suffix of the "/systemcheck/..."
 * mapping) and an optional parameter for that check.
 */
@Getter
@AllArgsConstructor
public class SystemCheckItem
{
  private final String displayName;

  private final String id;

  private final String param;
}

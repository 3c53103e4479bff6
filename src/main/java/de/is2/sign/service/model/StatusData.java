/*
 * Lombok's @Data gives these final fields a five-argument constructor, getters, equals and
 * hashCode.
 */
package de.is2.sign.service.model;

import lombok.Data;

@Data
public class StatusData {
    final String processStep;
    final boolean extern;
    final boolean sucessfullyCompleted;
    final boolean offline;
    final boolean offlineAvailable;
}

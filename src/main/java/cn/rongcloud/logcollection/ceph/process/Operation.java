/*
 * Pairs an operation type with an entity of any type; Lombok generates the accessors.
 */
package cn.rongcloud.logcollection.ceph.process;

import lombok.Data;

@Data
public class Operation<T> {
    private OperationType type;
    private T entity;

    public Operation(OperationType type, T entity) {
        this.type = type;
        this.entity = entity;
    }
}

/*
 * Holds one optional operator UUID for a machine. tryClaim sets it when it is empty or already
 * this player, release clears it only for that same player, and forceRelease clears it
 * unconditionally. writeNbt and readNbt persist it under the OperatorUuid key and write nothing
 * when idle.
 */
package com.brirerio.mod.siege.common;

import java.util.UUID;

import net.minecraft.class_2487;

import org.jetbrains.annotations.Nullable;

/**
 * 攻城机器"正在被谁操作"的通用状态承载。
 *
 * <p>把 {@code operatorUuid} 字段及其访问方法做成一个可独立实例化的小类，
 * 方块实体持有一份 {@code SiegeMachineOperator}，并在保存 / 读取 NBT 时调用
 * {@link #writeNbt} / {@link #readNbt} 即可接入。</p>
 *
 * <p>注意：本类<b>不</b>做服务端权威性判定（{@code tryClaim} 之类只做内存锁），
 * 由调用方自行判断是否在服务端执行。</p>
 */
public final class SiegeMachineOperator {

    private static final String OPERATOR_UUID_KEY = "OperatorUuid";

    /** Nullable：null 表示空闲。 */
    @Nullable
    private UUID operatorUuid;

    public SiegeMachineOperator() {}

    // =========================================================================
    // 查询
    // =========================================================================

    public boolean isOccupied() {
        return operatorUuid != null;
    }

    public boolean isOperatedBy(UUID playerId) {
        // Calling equals on the argument returns false when idle instead of dereferencing a null
        // field; a null playerId would throw.
        return playerId.equals(operatorUuid);
    }

    /** 取当前操作者 UUID；空闲时返回 null。 */
    @Nullable
    public UUID getOperatorUuid() {
        return operatorUuid;
    }

    // =========================================================================
    // 内存锁（无权威性判定）
    // =========================================================================

    /** 锁定到指定玩家。幂等：再次锁自己会成功返回 true；锁别人已锁住的槽返回 false。 */
    public boolean tryClaim(UUID playerId) {
        // With operator A set, tryClaim(B) returns false and keeps A, while tryClaim(A) or any
        // claim on an idle machine stores the id and returns true.
        if (operatorUuid != null && !operatorUuid.equals(playerId)) {
            return false;
        }
        operatorUuid = playerId;
        return true;
    }

    /** 释放。仅当 {@code playerId} 是当前操作者时释放，否则忽略并返回 false。 */
    public boolean release(UUID playerId) {
        if (!isOperatedBy(playerId)) return false;
        operatorUuid = null;
        return true;
    }

    /** 强制清空，不检查当前操作者。 */
    public void forceRelease() {
        operatorUuid = null;
    }

    // =========================================================================
    // NBT
    // =========================================================================

    public void writeNbt(class_2487 nbt) {
        // When idle no key is written, and readNbt turns that absent key back into null.
        if (operatorUuid != null) {
            nbt.method_25927(OPERATOR_UUID_KEY, operatorUuid);
        }
    }

    public void readNbt(class_2487 nbt) {
        // A tag without the key resets the field to null rather than keeping the previous
        // operator.
        operatorUuid = nbt.method_25928(OPERATOR_UUID_KEY) ? nbt.method_25926(OPERATOR_UUID_KEY) : null;
    }
}

/*
 * Static relay that forwards machine control start and stop events to a single handler. install
 * must run before either notify method, or those methods throw IllegalStateException.
 */
package com.brirerio.mod.machine.control;

import com.brirerio.mod.entity.machine.AbstractMedievalMachineEntity;

import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;

/** 将机器控制的开始与结束通知转发给外部安装的处理器。 */
public final class MachineControlSync
{
    /**
     * Set once by install and never cleared, so a second install always fails.
     */
    private static Handler handler;

    private MachineControlSync()
    {
    }

    public static void install(Handler value)
    {
        if (handler != null)
        {
            throw new IllegalStateException("Machine control sync already installed");
        }
        // A null value throws NullPointerException and leaves the handler unset.
        handler = Objects.requireNonNull(value, "handler");
    }

    public static void notifyStarted(ServerPlayer player, AbstractMedievalMachineEntity machine)
    {
        if (handler == null)
        {
            throw new IllegalStateException("Machine control sync not installed");
        }
        handler.notifyStarted(player, machine);
    }

    public static void notifyStopped(ServerPlayer player, AbstractMedievalMachineEntity machine)
    {
        if (handler == null)
        {
            throw new IllegalStateException("Machine control sync not installed");
        }
        handler.notifyStopped(player, machine);
    }

    /**
     * Receives each forwarded notification with the same player and machine arguments.
     */
    public interface Handler
    {
        void notifyStarted(ServerPlayer player, AbstractMedievalMachineEntity machine);

        void notifyStopped(ServerPlayer player, AbstractMedievalMachineEntity machine);
    }
}

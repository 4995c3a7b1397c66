/*
 * Turns client-side soldier command actions into outgoing packets through
 * ForgeSoldierCommandNetworking. Scoped commands send an action code, a scope, a value and an
 * optional block position, plus the UUID of the command group whose slot the scope encodes.
 * Per-entity commands send an entity id and a value under their own action numbering. Group edits
 * send an operation number and a string argument. Only setOrder and moveTo also write the order
 * into ForgeClientSoldierCommandState, and they do so before the packet is sent.
 */
package com.brirerio.mod.client.network;

import com.brirerio.mod.client.command.ClientCommandGroupStatus;
import com.brirerio.mod.network.ForgeSoldierCommandNetworking;
import com.brirerio.mod.npc.core.NpcOrderType;

import java.util.UUID;

import net.minecraft.core.BlockPos;

public final class ClientSoldierCommandNetworking {
   private ClientSoldierCommandNetworking() {
   }

   // Scopes of 1000 and above address a command group slot (scope - 1000).
   private static UUID groupId(int scope) {
      int slot = scope >= 1000 ? scope - 1000 : 0;
      ClientCommandGroupStatus.Group group = slot > 0 ? ClientCommandGroupStatus.group(slot) : null;
      return group == null ? null : group.id();
   }

   /**
    * Every scoped setter passes through here, so the group id is looked up from the current client
    * group status on each send.
    */
   private static void scoped(int action, int scope, int value, BlockPos pos) {
      ForgeSoldierCommandNetworking.sendScopedCommand(action, scope, value, groupId(scope), pos);
   }

   /**
    * Local order state is written first, then action 100 goes out with no position.
    */
   public static void setOrder(int scope, int value) {
      ForgeClientSoldierCommandState.applyLocalOrder(scope, value);
      scoped(100, scope, value, null);
   }

   public static void setStance(int scope, int value) {
      scoped(101, scope, value, null);
   }

   public static void setFormation(int scope, int value) {
      scoped(103, scope, value, null);
   }

   public static void setShieldMode(int scope, int value) {
      scoped(104, scope, value, null);
   }

   public static void setTargetPriority(int scope, int value) {
      scoped(112, scope, value, null);
   }

   /**
    * Booleans travel in the int value field as 1 for true and 0 for false.
    */
   public static void setHoldFire(int scope, boolean value) {
      scoped(106, scope, value ? 1 : 0, null);
   }

   public static void adjustFormationSpacing(int scope, int value) {
      scoped(107, scope, value, null);
   }

   public static void alignFormation(int scope) {
      scoped(108, scope, 0, null);
   }

   public static void areaVolley(int scope, BlockPos pos) {
      scoped(109, scope, 0, pos);
   }

   public static void forgetTargets(int scope) {
      scoped(102, scope, 0, null);
   }

   /**
    * The target's entity id goes in the value field.
    */
   public static void attackTarget(int scope, int entityId) {
      scoped(114, scope, entityId, null);
   }

   public static void requestSupply(int scope, int value) {
      scoped(105, scope, value, null);
   }

   public static void mount(int scope) {
      scoped(110, scope, 0, null);
   }

   public static void dismount(int scope) {
      scoped(111, scope, 0, null);
   }

   /**
    * Stores the MOVE_TO_POSITION ordinal as the local order, but the packet sends value 0 and puts
    * the destination in the position field.
    */
   public static void moveTo(int scope, BlockPos pos) {
      ForgeClientSoldierCommandState.applyLocalOrder(scope, NpcOrderType.MOVE_TO_POSITION.ordinal());
      scoped(113, scope, 0, pos);
   }

   /**
    * Group operations are numbered 0 create, 1 rename, 2 delete, 3 transfer to player, 4 assign
    * soldier and 5 transfer to castle, and the string holds that operation's argument.
    */
   public static void createGroup(int slot, String name) {
      ForgeSoldierCommandNetworking.mutateGroup(0, slot, name);
   }

   public static void renameGroup(int slot, String name) {
      ForgeSoldierCommandNetworking.mutateGroup(1, slot, name);
   }

   public static void deleteGroup(int slot) {
      // Delete takes no argument, so an empty string is sent.
      ForgeSoldierCommandNetworking.mutateGroup(2, slot, "");
   }

   public static void transferGroup(int slot, String player) {
      ForgeSoldierCommandNetworking.mutateGroup(3, slot, player);
   }

   public static void transferGroupToCastle(int slot, UUID castle) {
      // A null castle is sent as the literal "none" rather than a UUID string.
      ForgeSoldierCommandNetworking.mutateGroup(5, slot, castle == null ? "none" : castle.toString());
   }

   public static void assignGroupPersistent(UUID soldier, int slot) {
      // With a null soldier nothing is sent.
      if (soldier != null) {
         ForgeSoldierCommandNetworking.mutateGroup(4, slot, soldier.toString());
      }
   }

   public static void respondGroupTransfer(UUID id, boolean accepted) {
      ForgeSoldierCommandNetworking.respondToGroupTransfer(id, accepted);
   }

   /**
    * Entity commands number their actions separately from the scoped 100-range codes, and those
    * without an argument send 0 as the value.
    */
   public static void assignGroup(int id, int group) {
      ForgeSoldierCommandNetworking.sendEntityCommand(12, id, group);
   }

   public static void forgetEntityTarget(int id) {
      ForgeSoldierCommandNetworking.sendEntityCommand(0, id, 0);
   }

   public static void setEntityOrder(int id, int value) {
      ForgeSoldierCommandNetworking.sendEntityCommand(1, id, value);
   }

   public static void setEntityStance(int id, int value) {
      ForgeSoldierCommandNetworking.sendEntityCommand(2, id, value);
   }

   public static void setEntityHoldFire(int id, boolean value) {
      ForgeSoldierCommandNetworking.sendEntityCommand(3, id, value ? 1 : 0);
   }

   public static void setEntityShieldMode(int id, int value) {
      ForgeSoldierCommandNetworking.sendEntityCommand(4, id, value);
   }

   public static void setEntityTargetPriority(int id, int value) {
      ForgeSoldierCommandNetworking.sendEntityCommand(5, id, value);
   }

   public static void setEntityPreferredMeleeWeapon(int id, int value) {
      ForgeSoldierCommandNetworking.sendEntityCommand(6, id, value);
   }

   public static void moveEntityToPlayer(int id) {
      ForgeSoldierCommandNetworking.sendEntityCommand(7, id, 0);
   }

   public static void requestEntityGroupContext(int id) {
      ForgeSoldierCommandNetworking.requestEntityGroupContext(id);
   }

   public static void startBodyguardEdit(int id) {
      ForgeSoldierCommandNetworking.startBodyguardEdit(id);
   }

   public static void selectBodyguard(int id, boolean remove) {
      ForgeSoldierCommandNetworking.selectBodyguard(id, remove);
   }

   public static void stopBodyguardEdit() {
      ForgeSoldierCommandNetworking.stopBodyguardEdit();
   }

   public static void clearGeneralBodyguards(int id) {
      ForgeSoldierCommandNetworking.sendEntityCommand(11, id, 0);
   }
}

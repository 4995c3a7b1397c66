/*
 * Sends soldier management requests from client screens through ForgeSoldierNetworking, mostly as
 * a numeric action code paired with a soldier id. Patrol routes, observation points, quartermaster
 * farms and machine assignments each use a start, select and stop sequence: start and clear calls
 * carry the soldier id, while stop and remove-last calls send 0. Preferred-supply selection is the
 * only session whose state is kept here, in a static flag that decides whether a later block pick
 * is sent.
 */
package com.brirerio.mod.client.network;

import com.brirerio.mod.client.npc.MachineAssignmentEditorClient;
import com.brirerio.mod.network.ForgeSoldierNetworking;

import java.util.UUID;

import net.minecraft.core.BlockPos;

public final class ClientSoldierNetworking {
   /**
    * True from startPreferredSupplySelection until the next select, clear or cancel, and read by
    * selectPreferredSupply to decide whether a picked block is sent.
    */
   private static boolean preferredSupplyEditing;

   private ClientSoldierNetworking() {
   }

   public static void renameSoldier(int id, String name) {
      ForgeSoldierNetworking.send(0, id, name);
   }

   public static void openSoldierInventory(int id) {
      ForgeSoldierNetworking.send(1, id);
   }

   public static void requestPatrolMenu(int id) {
      ForgeSoldierNetworking.send(21, id);
   }

   public static void startPatrolEditing(int id) {
      ForgeSoldierNetworking.send(10, id);
   }

   public static void stopPatrolEditing() {
      // Stop and step-back actions name no soldier, so 0 goes in the id field.
      ForgeSoldierNetworking.send(11, 0);
   }

   public static void addPatrolPoint(BlockPos pos) {
      ForgeSoldierNetworking.addPatrolPoint(pos);
   }

   public static void removeLastPatrolPoint() {
      ForgeSoldierNetworking.send(12, 0);
   }

   public static void clearPatrolRoute(int id) {
      ForgeSoldierNetworking.send(13, id);
   }

   public static void startObservationPointEditing(int id) {
      ForgeSoldierNetworking.send(14, id);
   }

   public static void setObservationPoint(BlockPos pos) {
      ForgeSoldierNetworking.setObservationPoint(pos);
   }

   public static void stopObservationPointEditing() {
      ForgeSoldierNetworking.send(15, 0);
   }

   public static void startQuartermasterComposterEditing(int id) {
      ForgeSoldierNetworking.send(16, id);
   }

   public static void startQuartermasterFieldEditing(int id) {
      ForgeSoldierNetworking.send(17, id);
   }

   public static void setQuartermasterFarmTarget(BlockPos pos) {
      ForgeSoldierNetworking.setQuartermasterFarmTarget(pos);
   }

   public static void stopQuartermasterFarmEditing() {
      ForgeSoldierNetworking.send(18, 0);
   }

   public static void clearQuartermasterFields(int id) {
      ForgeSoldierNetworking.send(19, id);
   }

   public static void removeQuartermasterField(int id, int index) {
      ForgeSoldierNetworking.removeQuartermasterField(id, index);
   }

   public static void clearQuartermasterComposter(int id) {
      ForgeSoldierNetworking.send(20, id);
   }

   public static void requestSoldierTransfer(int id, UUID target) {
      // Passes false as the troop flag.
      requestSoldierTransfer(id, target, false);
   }

   public static void requestSoldierTransfer(int id, UUID target, boolean troop) {
      ForgeSoldierNetworking.requestTransfer(id, target, troop);
   }

   public static void requestCastleTransfer(int id, UUID target) {
      ForgeSoldierNetworking.requestCastleTransfer(id, target);
   }

   public static void respondSoldierTransfer(UUID request, boolean accepted) {
      ForgeSoldierNetworking.respondTransfer(request, accepted);
   }

   public static void startPreferredSupplySelection(int id) {
      // The flag is set before the request goes out, so a block pick that arrives afterwards is
      // accepted.
      preferredSupplyEditing = true;
      ForgeSoldierNetworking.send(9, id);
   }

   public static void clearPreferredSupplySelection(int id) {
      preferredSupplyEditing = false;
      ForgeSoldierNetworking.send(6, id);
   }

   public static void mountFromGui(int id) {
      ForgeSoldierNetworking.send(2, id);
   }

   public static void dismountFromGui(int id) {
      ForgeSoldierNetworking.send(3, id);
   }

   public static void startMachineAssignment(int id) {
      // The client-side editor starts before the server is told with action 7.
      MachineAssignmentEditorClient.start(id);
      ForgeSoldierNetworking.send(7, id);
   }

   public static void selectMachineAssignment(int soldierId, int machineId) {
      ForgeSoldierNetworking.selectMachine(machineId);
   }

   public static void stopMachineAssignment() {
      ForgeSoldierNetworking.send(8, 0);
   }

   public static void requestSupplyFromGui(int id) {
      ForgeSoldierNetworking.send(4, id);
   }

   public static void clearMachineAssignment(int id) {
      ForgeSoldierNetworking.send(5, id);
   }

   public static boolean isPreferredSupplyEditing() {
      return preferredSupplyEditing;
   }

   public static void selectPreferredSupply(BlockPos pos) {
      // Sending needs both a pending selection and a non-null position. Clearing the flag first
      // means a second pick sends nothing until selection is started again.
      if (preferredSupplyEditing && pos != null) {
         preferredSupplyEditing = false;
         ForgeSoldierNetworking.selectPreferredSupply(pos);
      }
   }

   public static void cancelPreferredSupply() {
      // Only clears the flag, and unlike clearPreferredSupplySelection it sends no packet to the
      // server.
      preferredSupplyEditing = false;
   }
}

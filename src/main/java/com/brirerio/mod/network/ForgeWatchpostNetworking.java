/*
 * Carries the watchpost screen's requests from client to server, and sends editor snapshots,
 * tax-chest lists and break prompts back to the client. Client helpers build Action or BreakAction
 * packets. The server queues them onto the game thread. There, apply handles types up to EDIT_TAX
 * against the watchpost block entity in reach, and handles the later action codes through the
 * per-player EditState that a begin-edit request stored in ACTIVE. Each accepted edit sends a
 * fresh Snapshot, and tax edits also send a TaxSync. register must run first, since the channel
 * refuses packet classes it has no route for.
 */
package com.brirerio.mod.network;

import com.brirerio.mod.block.garrison.WatchpostBlockEntity;
import com.brirerio.mod.client.network.ForgeWatchpostGuiClientHandler;
import com.brirerio.mod.config.BrireRioConfig;
import com.brirerio.mod.forge.ForgeWatchpostBreakEvents;
import com.brirerio.mod.npc.core.NpcRole;
import com.brirerio.mod.npc.organization.CastleAccessPolicy;
import com.brirerio.mod.npc.organization.CastleAreaService;
import com.brirerio.mod.npc.organization.GarrisonData;
import com.brirerio.mod.npc.organization.GarrisonManager;
import com.brirerio.mod.npc.organization.PromotionService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ForgeWatchpostNetworking {
	/**
	 * register's counter gives the five packet classes payload ids "watchpost/0" to "watchpost/4",
	 * in the order they are registered.
	 */
	private static final NeoPayloadChannel CHANNEL = new NeoPayloadChannel(
			ResourceLocation.fromNamespaceAndPath("medieval-machinery", "watchpost"));
	/**
	 * Request codes sent in Action.type. apply treats every code up to EDIT_TAX as aimed at a
	 * watchpost block. RENAME, RECRUIT and PROMOTE act at once, while codes 3 to 6 open an edit
	 * session whose type is the same code.
	 */
	public static final int RENAME = 0, RECRUIT = 1, PROMOTE = 2, EDIT_RALLY = 3, EDIT_CASTLE_AREA = 4,
			EDIT_SUPPLY = 5, EDIT_TAX = 6;
	/**
	 * Passed unchanged to ForgeWatchpostBreakEvents.resolve, which decides what each value does.
	 */
	public static final int BREAK_MOVE = 0, BREAK_DISSOLVE = 1;
	/**
	 * Codes above EDIT_TAX skip the block checks and go through the stored session. Each ACT_ code
	 * acts only when the session has the matching edit code, for example ACT_TAX with EDIT_TAX.
	 */
	private static final int ACT_RALLY = 10, ACT_CASTLE = 11, ACT_SUPPLY = 12, ACT_TAX = 13, STOP = 14, CLEAR_CASTLE = 15;
	/**
	 * One edit session per player UUID. A new begin-edit replaces the old one. The entry is
	 * dropped on STOP, when a later check fails, or through the two clear methods.
	 */
	private static final Map<UUID, EditState> ACTIVE = new ConcurrentHashMap<>();

	private ForgeWatchpostNetworking() {
	}

	// Clears this player's in-progress watchpost editor state.
	public static void clearEditorState(UUID playerId) {
		// The null guard matters because ConcurrentHashMap.remove throws on a null key.
		if (playerId != null) ACTIVE.remove(playerId);
	}

	// Wipes all transient editor state kept between client packets.
	public static void clearAllTransientState() {
		ACTIVE.clear();
	}

	public static void register(PayloadRegistrar registrar) {
		// Ids follow call order, so both sides must register in this same order for the payload
		// names to match.
		int id = 0;
		CHANNEL.register(registrar, id++, Action.class, Action::encode, Action::decode, ForgeWatchpostNetworking::handle, true);
		CHANNEL.register(registrar, id++, Snapshot.class, Snapshot::encode, Snapshot::decode, ForgeWatchpostNetworking::handleSnapshot, false);
		CHANNEL.register(registrar, id++, BreakAction.class, BreakAction::encode, BreakAction::decode, ForgeWatchpostNetworking::handleBreakAction, true);
		CHANNEL.register(registrar, id++, BreakPrompt.class, BreakPrompt::encode, BreakPrompt::decode, ForgeWatchpostNetworking::handleBreakPrompt, false);
		CHANNEL.register(registrar, id, TaxSync.class, TaxSync::encode, TaxSync::decode, ForgeWatchpostNetworking::handleTaxSync, false);
	}

	public static void breakAction(BlockPos pos, int action) {
		CHANNEL.sendToServer(new BreakAction(pos, action));
	}

	public static void sendBreakPrompt(ServerPlayer player, BlockPos pos, String name) {
		CHANNEL.sendToPlayer(player, new BreakPrompt(pos, name));
	}

	public static void rename(BlockPos pos, String name) {
		// RENAME reads only text, so number is -1 and uuid is null.
		CHANNEL.sendToServer(new Action(RENAME, pos, -1, null, name));
	}

	public static void recruit(BlockPos pos, int role, UUID garrison) {
		// role is an NpcRole ordinal, and apply bounds-checks it before indexing.
		CHANNEL.sendToServer(new Action(RECRUIT, pos, role, garrison, ""));
	}

	public static void promote(BlockPos pos, UUID soldier) {
		CHANNEL.sendToServer(new Action(PROMOTE, pos, -1, soldier, ""));
	}

	/**
	 * The server opens a session only for codes that reach apply's default branch, that is
	 * EDIT_RALLY to EDIT_TAX.
	 */
	public static void beginEdit(int type, BlockPos pos) {
		CHANNEL.sendToServer(new Action(type, pos, -1, null, ""));
	}

	public static void editorAction(int type, BlockPos pos, boolean remove) {
		// The flag travels as number 1 or 0, and apply reads any non-zero number as a removal.
		CHANNEL.sendToServer(new Action(type, pos, remove ? 1 : 0, null, ""));
	}

	public static void stopEditor() {
		// STOP never reads the position, and apply drops the session before any other check.
		CHANNEL.sendToServer(new Action(STOP, BlockPos.ZERO, 0, null, ""));
	}

	public static void clearCastleArea() {
		// Takes effect only while the session is EDIT_CASTLE_AREA. In any other session no branch
		// in apply matches this code, so nothing happens.
		CHANNEL.sendToServer(new Action(CLEAR_CASTLE, BlockPos.ZERO, 0, null, ""));
	}

	private static void handle(Action action, Supplier<IPayloadContext> supplier) {
		IPayloadContext context = supplier.get();
		// A context whose player is not a ServerPlayer gives null, and the packet is dropped.
		ServerPlayer player = NeoPayloadChannel.sender(context);
		if (player != null) context.enqueueWork(() -> apply(player, action));
	}

	private static void apply(ServerPlayer player, Action p) {
		if (p.type <= EDIT_TAX) {
			// 64 is 8 squared, measured from the block centre, so a player 9 blocks away (81) is
			// ignored silently.
			if (player.distanceToSqr(p.pos.getX() + .5, p.pos.getY() + .5, p.pos.getZ() + .5) > 64) return;
			BlockEntity be = player.serverLevel().getBlockEntity(p.pos);
			if (!(be instanceof WatchpostBlockEntity w)) return;
			switch (p.type) {
				case RENAME -> {
					if (w.renameCastle(player, p.text))
						player.displayClientMessage(Component.translatable(
								"message.medieval-machinery.watchpost.renamed", w.getCastleName()), false);
				}
				case RECRUIT -> {
					// Rejects the ordinal before it is used as an index into values(), which would
					// otherwise throw.
					if (p.number < 0 || p.number >= NpcRole.values().length) return;
					w.recruit(player, NpcRole.values()[p.number], p.uuid);
				}
				case PROMOTE -> {
					if (p.uuid != null && w.getCastleId() != null)
						PromotionService.promote(player.serverLevel(), player, w.getCastleId(), p.uuid);
				}
				default -> {
					// Reached only by codes 3 to 6. It requires admin rights and a castle id,
					// because the session stores the castle id rather than the block.
					if (!w.canPlayerAdminister(player) || w.getCastleId() == null) return;
					ACTIVE.put(player.getUUID(), new EditState(p.type, w.getCastleId()));
					player.closeContainer();
					sendSnapshot(player, p.type, w.getCastleId());
				}
			}
			return;
		}
		// Handled before the session lookup, so STOP works even when no session exists.
		if (p.type == STOP) { ACTIVE.remove(player.getUUID()); return; }
		EditState st = ACTIVE.get(player.getUUID());
		if (st == null) return;
		GarrisonManager m = GarrisonManager.get(player.serverLevel());
		GarrisonData g = m.get(st.castle);
		// The session is checked again on every action: the garrison must still exist, the player
		// must be in its centre dimension, and the player must still be an admin. On any failure
		// the session is discarded, so later clicks are ignored until a new begin-edit.
		if (g == null
				|| !player.serverLevel().dimension().location().toString().equals(g.getCenterDimension())
				|| !CastleAccessPolicy.canAdminister(player.serverLevel(), player, g)) {
			ACTIVE.remove(player.getUUID());
			return;
		}
		if (p.type == CLEAR_CASTLE && st.type == EDIT_CASTLE_AREA) {
			m.clearBoundary(st.castle);
			sendSnapshot(player, st.type, st.castle);
			return;
		}
		boolean remove = p.number != 0;
		if (p.type == ACT_RALLY && st.type == EDIT_RALLY) {
			// 2500 is 50 squared. For example, a click offset 40 and 40 horizontally from the
			// centre gives 3200, which is rejected. With no centre, any position is accepted.
			if (g.getCenter() != null && g.getCenter().distSqr(p.pos) > 2500) {
				player.displayClientMessage(Component.translatable("message.medieval-machinery.rally.too_far"), true);
				return;
			}
			// Removal clears the rally point whatever position was clicked.
			m.setRallyPoint(st.castle, remove ? null : p.pos);
			sendSnapshot(player, st.type, st.castle);
		} else if (p.type == ACT_CASTLE && st.type == EDIT_CASTLE_AREA) {
			// A refused add changes nothing, but the snapshot below is still resent.
			if (remove) m.removeBoundaryPointNear(st.castle, p.pos, 8);
			else if (CastleAreaService.canAddBoundaryPoint(g, p.pos)) m.addBoundaryPoint(st.castle, p.pos);
			sendSnapshot(player, st.type, st.castle);
		} else if ((p.type == ACT_SUPPLY && st.type == EDIT_SUPPLY)
				|| (p.type == ACT_TAX && st.type == EDIT_TAX)) {
			// Chests outside the castle area cannot be linked.
			if (!CastleAreaService.contains(g, p.pos,
					BrireRioConfig.get().taxVillagerRadius)) {
				player.displayClientMessage(Component.translatable(
						p.type == ACT_SUPPLY
								? "message.medieval-machinery.supply.outside_castle_area"
								: "message.medieval-machinery.tax.outside_castle_area"), true);
				return;
			}
			// For a double chest this holds both halves, so both are linked or unlinked together.
			// An empty list means the clicked block has no chest block entity.
			List<BlockPos> chest = linkedChestPositions(player, p.pos);
			if (chest.isEmpty()) {
				player.displayClientMessage(Component.translatable(
						p.type == ACT_SUPPLY
								? "message.medieval-machinery.supply.not_chest"
								: "message.medieval-machinery.tax.not_chest"), true);
				return;
			}
			if (p.type == ACT_SUPPLY) {
				for (BlockPos q : chest) {
					if (remove) m.removeSupplyChest(st.castle, q);
					else m.addSupplyChest(st.castle, q);
				}
			} else {
				// Linking a tax chest unlinks it from every other castle and replaces this castle's set.
				if (remove) for (BlockPos q : chest) m.removeTaxChest(st.castle, q);
				else {
					// Runs before clearing this castle's set, so afterwards the chest positions
					// belong to this castle only.
					for (BlockPos q : chest)
						m.removeTaxChestEverywhere(q, player.serverLevel().dimension().location().toString());
					m.clearTaxChests(st.castle);
					for (BlockPos q : chest) m.addTaxChest(st.castle, q);
				}
			}
			sendSnapshot(player, st.type, st.castle);
			// The tax sync covers every castle in the dimension, because linking can also remove
			// chests from other castles.
			if (p.type == ACT_TAX) sendTaxSync(player);
		}
	}

	/**
	 * Returns an empty list if the clicked block has no chest block entity. Single chests and
	 * non-ChestBlock blocks give just the clicked position. Otherwise the list is the clicked
	 * position plus the neighbour of the same block that the clicked half is connected to.
	 */
	private static List<BlockPos> linkedChestPositions(ServerPlayer p, BlockPos clicked) {
		ServerLevel w = p.serverLevel();
		// Checked first, so that any block without a chest block entity produces the empty list
		// that apply reports as not a chest.
		if (!(w.getBlockEntity(clicked) instanceof ChestBlockEntity)) return List.of();
		BlockState s = w.getBlockState(clicked);
		if (!(s.getBlock() instanceof ChestBlock) || !s.hasProperty(BlockStateProperties.CHEST_TYPE)
				|| s.getValue(BlockStateProperties.CHEST_TYPE) == ChestType.SINGLE)
			return List.of(clicked.immutable());
		List<BlockPos> r = new ArrayList<>();
		r.add(clicked.immutable());
		// Only the side given by getConnectedDirection qualifies. If that neighbour is not the
		// same block type, is single, or has no chest block entity, the list keeps just the
		// clicked position.
		for (Direction d : Direction.Plane.HORIZONTAL) {
			BlockPos o = clicked.relative(d);
			BlockState os = w.getBlockState(o);
			if (d == ChestBlock.getConnectedDirection(s)
					&& os.getBlock() == s.getBlock() && os.hasProperty(BlockStateProperties.CHEST_TYPE)
					&& os.getValue(BlockStateProperties.CHEST_TYPE) != ChestType.SINGLE
					&& w.getBlockEntity(o) instanceof ChestBlockEntity) {
				r.add(o.immutable());
				break;
			}
		}
		return r;
	}

	/**
	 * What a snapshot carries depends on the edit code. EDIT_RALLY sends the rally point as
	 * single. EDIT_CASTLE_AREA sends the boundary points, the centre as single, and the configured
	 * radius. Supply and tax send their chest lists. Any other code sends empty data. Nothing is
	 * sent if the garrison is gone.
	 */
	private static void sendSnapshot(ServerPlayer p, int type, UUID id) {
		GarrisonData g = GarrisonManager.get(p.serverLevel()).get(id);
		if (g == null) return;
		List<BlockPos> pts = new ArrayList<>();
		BlockPos single = null;
		int radius = 0;
		if (type == EDIT_RALLY) single = g.getRallyPoint();
		else if (type == EDIT_CASTLE_AREA) {
			pts.addAll(g.getBoundaryPoints());
			single = g.getCenter();
			radius = BrireRioConfig.get().taxVillagerRadius;
		}
		else if (type == EDIT_SUPPLY) pts.addAll(g.getSupplyChestPositions());
		else if (type == EDIT_TAX) pts.addAll(g.getTaxChestPositions());
		CHANNEL.sendToPlayer(p, new Snapshot(type, id, single, radius, pts));
	}

	private static void handleSnapshot(Snapshot snapshot, Supplier<IPayloadContext> supplier) {
		// runClient calls the outer supplier only on the client distribution, so the client
		// handler class is not touched on a dedicated server.
		supplier.get().enqueueWork(() -> NeoPayloadChannel.runClient(() -> () -> ForgeWatchpostGuiClientHandler.snapshot(
				snapshot.type, snapshot.id, snapshot.single, snapshot.radius, snapshot.points)));
	}

	/**
	 * Gathers the tax chests of every garrison whose centre dimension matches the player's current
	 * dimension, not just one castle's.
	 */
	public static void sendTaxSync(ServerPlayer player) {
		String dimension = player.serverLevel().dimension().location().toString();
		List<BlockPos> all = new ArrayList<>();
		for (GarrisonData g : GarrisonManager.get(player.serverLevel()).getAll())
			if (dimension.equals(g.getCenterDimension())) all.addAll(g.getTaxChestPositions());
		CHANNEL.sendToPlayer(player, new TaxSync(all));
	}

	private static void handleTaxSync(TaxSync taxSync, Supplier<IPayloadContext> supplier) {
		supplier.get().enqueueWork(() -> NeoPayloadChannel.runClient(
				() -> () -> ForgeWatchpostGuiClientHandler.taxSync(taxSync.points)));
	}

	private static void handleBreakAction(BreakAction breakAction, Supplier<IPayloadContext> supplier) {
		IPayloadContext context = supplier.get();
		ServerPlayer player = NeoPayloadChannel.sender(context);
		if (player != null) {
			context.enqueueWork(() ->
					ForgeWatchpostBreakEvents.resolve(
							player, breakAction.pos, breakAction.action));
		}
	}

	private static void handleBreakPrompt(BreakPrompt prompt, Supplier<IPayloadContext> supplier) {
		supplier.get().enqueueWork(() -> NeoPayloadChannel.runClient(
				() -> () -> ForgeWatchpostGuiClientHandler.breakPrompt(prompt.pos, prompt.name)));
	}

	/**
	 * The edit code that opened the session, plus the castle it edits. apply checks both again on
	 * every action.
	 */
	private record EditState(int type, UUID castle) {
	}

	public record TaxSync(List<BlockPos> points) {
		static void encode(TaxSync value, FriendlyByteBuf buf) {
			buf.writeVarInt(value.points.size());
			for (BlockPos q : value.points) {
				buf.writeBlockPos(q);
			}
		}

		static TaxSync decode(FriendlyByteBuf buf) {
			// The count is clamped to 0 to 4096 before the list is allocated: a negative count
			// reads nothing, and 5000 reads only 4096 positions.
			int n = Math.max(0, Math.min(4096, buf.readVarInt()));
			List<BlockPos> points = new ArrayList<>(n);
			for (int i = 0; i < n; i++) {
				points.add(buf.readBlockPos());
			}
			return new TaxSync(points);
		}
	}

	/**
	 * action is decoded without a range check, and resolve receives it as sent.
	 */
	public record BreakAction(BlockPos pos, int action) {
		static void encode(BreakAction value, FriendlyByteBuf buf) {
			buf.writeBlockPos(value.pos);
			buf.writeVarInt(value.action);
		}

		static BreakAction decode(FriendlyByteBuf buf) {
			return new BreakAction(buf.readBlockPos(), buf.readVarInt());
		}
	}

	public record BreakPrompt(BlockPos pos, String name) {
		static void encode(BreakPrompt value, FriendlyByteBuf buf) {
			buf.writeBlockPos(value.pos);
			// Cap on the wire to match the decode cap below.
			buf.writeUtf(value.name == null ? "" : value.name, 48);
		}

		static BreakPrompt decode(FriendlyByteBuf buf) {
			return new BreakPrompt(buf.readBlockPos(), buf.readUtf(48));
		}
	}

	public record Action(int type, BlockPos pos, int number, UUID uuid, String text) {
		static void encode(Action value, FriendlyByteBuf buf) {
			buf.writeVarInt(value.type);
			buf.writeBlockPos(value.pos);
			buf.writeVarInt(value.number);
			buf.writeBoolean(value.uuid != null);
			if (value.uuid != null) {
				buf.writeUUID(value.uuid);
			}
			// A null text is sent as empty, and the 64-character cap is the same one decode uses.
			buf.writeUtf(value.text == null ? "" : value.text, 64);
		}

		static Action decode(FriendlyByteBuf buf) {
			int type = buf.readVarInt();
			BlockPos pos = buf.readBlockPos();
			int number = buf.readVarInt();
			// The boolean flag written by encode tells whether a UUID follows.
			UUID uuid = buf.readBoolean() ? buf.readUUID() : null;
			return new Action(type, pos, number, uuid, buf.readUtf(64));
		}
	}

	/**
	 * single and radius depend on type, as sendSnapshot fills them. radius is 0 except for the
	 * castle-area editor.
	 */
	public record Snapshot(int type, UUID id, BlockPos single, int radius, List<BlockPos> points) {
		static void encode(Snapshot value, FriendlyByteBuf buf) {
			buf.writeVarInt(value.type);
			buf.writeUUID(value.id);
			buf.writeBoolean(value.single != null);
			if (value.single != null) {
				buf.writeBlockPos(value.single);
			}
			buf.writeVarInt(value.radius);
			buf.writeVarInt(value.points.size());
			for (BlockPos q : value.points) {
				buf.writeBlockPos(q);
			}
		}

		static Snapshot decode(FriendlyByteBuf buf) {
			// Fields are read in exactly the order encode writes them.
			int type = buf.readVarInt();
			UUID id = buf.readUUID();
			BlockPos single = buf.readBoolean() ? buf.readBlockPos() : null;
			int radius = buf.readVarInt();
			int n = buf.readVarInt();
			List<BlockPos> points = new ArrayList<>(n);
			for (int i = 0; i < n; i++) {
				points.add(buf.readBlockPos());
			}
			return new Snapshot(type, id, single, radius, points);
		}
	}
}

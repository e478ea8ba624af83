/*
 * Checks score storage, pp item grants, rankings and user lookups through ApiFixture submissions.
 * Each submit creates a score id and then submits it. A player's best score per beatmap and
 * ruleset is kept. pp items are granted up to the floor of the weighted pp total, and any items
 * that do not fit in the inventory land in the overworld.
 */
package com.zalnerex.neoforge.online;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zalnerex.neoforge.blocks.ZalneRexBlocks;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Scores and pp items; rankings and users. */
class ScoresApiTest {
    @TempDir Path world;

    /**
     * Sums the counts of pp item stacks across the main inventory list.
     */
    static int ppItems(ServerPlayer p) {
        return p.getInventory().items.stream().filter(s -> s.is(ZalneRexBlocks.PP.get())).mapToInt(ItemStack::getCount).sum();
    }

    @Test
    void bestScoreIsKeptAndPpItemsFollowTheWeightedTotal() {
        ApiFixture api = new ApiFixture(world);
        ServerPlayer alice = api.join("Alice"), bob = api.join("Bob");
        long first = api.ok(alice, "create_score", "{}").get("id").getAsLong();
        // Score ids from create_score are consecutive.
        assertEquals(first + 1, api.ok(alice, "create_score", "{}").get("id").getAsLong());

        api.submit(alice, 10, 1, 1000, 150.7, 0, 0);
        assertEquals(150, ppItems(alice));
        // The 150 items fill the first slot to 99, and the other 51 go to another slot.
        assertEquals(99, alice.getInventory().items.get(0).getCount());
        // A lower score on the same beatmap and ruleset replaces nothing; 1000 stays as the best.
        api.submit(alice, 10, 1, 800, 0, 0, 0);
        // A ruleset given by short name finds the score submitted with ruleset 1; asking for
        // ruleset 0 below finds none.
        JsonArray taiko = api.ok(alice, "get_scores", "{'beatmap_online_id':10,'ruleset_short_name':'taiko'}").getAsJsonArray("scores");
        assertEquals(1, taiko.size());
        JsonObject best = taiko.get(0).getAsJsonObject();
        assertEquals(1000, best.get("total_score").getAsLong());
        assertEquals("Alice", best.getAsJsonObject("user").get("username").getAsString());
        assertEquals("HD", best.getAsJsonArray("mods").get(0).getAsJsonObject().get("acronym").getAsString());
        assertEquals(0, api.ok(alice, "get_scores", "{'beatmap_online_id':10,'ruleset_id':0}").getAsJsonArray("scores").size());

        // Weighted: 150.7 + 0.95 * 100 = 245.7, so 95 more.
        api.submit(alice, 11, 1, 500, 100, 0, 0);
        // 245.7 floors to 245, and only the 95 beyond the 150 already held are granted.
        assertEquals(245, ppItems(alice));

        api.submit(bob, 10, 1, 2000, 0, 0, 0);
        // With limit 1, only the top score is returned: Bob's 2000.
        JsonArray top = api.ok(alice, "get_scores", "{'beatmap_online_id':10,'ruleset_id':1,'limit':1}").getAsJsonArray("scores");
        assertEquals(1, top.size());
        assertEquals(ApiFixture.id(bob), top.get(0).getAsJsonObject().get("user_id").getAsInt());

        // Room for only part of the grant (a pp stack of 60 of 99): the rest is dropped.
        for (int i = 0; i < 36; i++) bob.getInventory().items.set(i, new ItemStack(ZalneRexBlocks.OSU_PEN.get()));
        bob.getInventory().items.set(0, new ItemStack(ZalneRexBlocks.PP.get(), 60));
        api.submit(bob, 12, 0, 100, 97.5, 0, 0);
        // Each of the 36 slots is filled, so at most 39 of the 97 new items fit onto the stack of
        // 60. The sum counts items in the inventory and in the world together. Every entity is
        // cast to ItemEntity.
        int dropped = api.server.overworld().entityList().stream().map(e -> ((ItemEntity) e).getItem())
            .filter(s -> s.is(ZalneRexBlocks.PP.get())).mapToInt(ItemStack::getCount).sum();
        assertEquals(60 + 97, ppItems(bob) + dropped);
    }

    @Test
    void rankingsSortByWeightedPpElseRankedScoreAndUsersResolve() {
        ApiFixture api = new ApiFixture(world);
        ServerPlayer alice = api.join("Alice"), bob = api.join("Bob");
        api.submit(alice, 20, 3, 500, 0, 0, 0);
        api.submit(bob, 20, 3, 900, 0, 0, 0);
        // With 0 pp for both players, mania orders by score, so Bob's 900 ranks first and Alice is
        // second.
        JsonArray mania = api.ok(alice, "rankings_users", "{'ruleset_id':3}").getAsJsonArray("ranking");
        assertEquals(ApiFixture.id(bob), mania.get(0).getAsJsonObject().getAsJsonObject("user").get("id").getAsInt());
        assertEquals(2, mania.get(1).getAsJsonObject().get("global_rank").getAsInt());

        // Bob: 260 + 0.95 * 50 = 307.5 weighted (310 summed) against Alice's 308.
        api.submit(alice, 21, 0, 100, 308, 0, 0);
        api.submit(bob, 21, 0, 5000, 50, 0, 0);
        api.submit(bob, 22, 0, 5000, 260, 0, 0);
        JsonArray osu = api.ok(alice, "rankings_users", "{'ruleset_id':0}").getAsJsonArray("ranking");
        assertEquals(ApiFixture.id(alice), osu.get(0).getAsJsonObject().getAsJsonObject("user").get("id").getAsInt());
        // Bob's listed pp is the weighted 307.5, which puts him below Alice's 308.
        assertEquals(307.5, osu.get(1).getAsJsonObject().get("pp").getAsDouble(), 1e-9);
        // Two ranked players fit on page 1, so page 2 is empty.
        assertEquals(0, api.ok(alice, "rankings_users", "{'ruleset_id':0,'page':2}").getAsJsonArray("ranking").size());

        api.event(alice, "presence_update", "{'status':1}");
        // The lowercase name still finds Alice, who is first in ruleset 0.
        JsonObject me = api.ok(alice, "get_user", "{'lookup':'alice','ruleset_id':0}");
        assertEquals(ApiFixture.id(alice), me.get("id").getAsInt());
        assertEquals("Alice", me.get("username").getAsString());
        assertEquals(1, me.getAsJsonObject("statistics").get("global_rank").getAsInt());
        // A numeric lookup string is taken as a user id.
        JsonObject other = api.ok(alice, "get_user", "{'lookup':'" + ApiFixture.id(bob) + "'}");
        assertEquals(2, other.getAsJsonObject("global_rank").get("rank").getAsInt());
        JsonObject nobody = api.ok(alice, "get_user", "{'lookup':'Nobody'}");
        // An unknown name returns id 0 and no statistics instead of an error.
        assertEquals(0, nobody.get("id").getAsInt());
        assertFalse(nobody.has("statistics"));
    }
}

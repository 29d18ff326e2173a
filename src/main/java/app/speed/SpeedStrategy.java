/*
 * Chooses which Cocos speed mechanisms to request from the native layer and adapts that choice
 * from their results. chooseAndRun turns the configured strategy, or in AUTO mode the failure
 * counters, into a flag mask. It calls applyCocosStrategy once and updates the counters from the
 * returned status bits. The counters persist between calls, so the chain from native scheduler to
 * generic Lua to legacy hook advances only over repeated calls.
 */
package app.speed;

import util.Logger;
import util.Settings;
import com.mirezo.speed.SpeedNative;

public final class SpeedStrategy {
   public static SpeedStrategy instance = null;
   /**
    * Consecutive failures per mechanism: 2 native or 2 Lua failures move AUTO mode down the chain,
    * and 5 battle-patch failures start throttling.
    */
   public int nativeFailCount = 0;
   public int luaFailCount = 0;
   public int battlePatchFailCount = 0;
   public int battlePatchCounter = 0;
   public boolean legacyFallbackTried = false;
   /**
    * Name of the most recently chosen strategy, used in log lines.
    */
   public String strategyName = "AUTO";

   // Strategy bits: 1 native scheduler, 2 generic Lua scheduler, 4 Lua battle patch, 8 frame dt hook
   public final boolean chooseAndRun(float scale, boolean whitelistAllowed) {
      SpeedNative speedNative = SpeedNative.getInstance();
      String configured = Settings.config.cocosStrategy;
      // A null, blank or unknown setting matches no named mode and selects AUTO; names are trimmed
      // and compared ignoring case.
      String strategy = configured == null ? "" : configured.trim();
      boolean nativeOnly = "native_scheduler_only".equalsIgnoreCase(strategy);
      boolean legacyOnly = "legacy_only".equalsIgnoreCase(strategy);
      boolean battlePatchStrategy = "lua_battle_patch".equalsIgnoreCase(strategy);
      boolean frameDtExperimental = "frame_dt_experimental".equalsIgnoreCase(strategy);
      int flags = 0;
      if (nativeOnly) {
         this.strategyName = "NATIVE_SCHEDULER_ONLY";
         flags |= 1;
      } else if (legacyOnly) {
         this.strategyName = "LEGACY_TIME_HOOK";
         flags |= 0;
      } else if (battlePatchStrategy) {
         this.strategyName = "TARGET_LUA_BATTLE_PATCH";
         flags |= 4;
      } else if (frameDtExperimental) {
         this.strategyName = "FRAME_DT_HOOK_EXPERIMENTAL";
         flags |= 8;
      } else {
         // AUTO mode uses the first mechanism that has not yet failed twice. A native success
         // clears both counters, but AUTO never requests native once nativeFailCount reaches 2, so
         // AUTO alone never returns to it.
         if (this.nativeFailCount < 2) {
            this.strategyName = "NATIVE_SCHEDULER";
            flags |= 1;
         } else if (this.luaFailCount < 2) {
            this.strategyName = "GENERIC_LUA_SCHEDULER";
            flags |= 2;
         } else {
            this.strategyName = "LEGACY_TIME_HOOK";
            flags |= 0;
         }

         if (whitelistAllowed) {
            // After 5 failures the battle patch is only retried every 10th call
            boolean runBattlePatch = true;
            // For example, at 5 failures the counter runs from 1 to 9 while skipping the patch,
            // and the 10th call resets it to 0 and retries.
            if (this.battlePatchFailCount >= 5) {
               ++this.battlePatchCounter;
               if (this.battlePatchCounter >= 10) {
                  this.battlePatchCounter = 0;
               } else {
                  runBattlePatch = false;
               }
            }

            if (runBattlePatch) {
               flags |= 4;
            }
         }
      }

      // Reached only with no bits set: legacy_only mode, or AUTO past both fail limits without a
      // whitelisted battle patch.
      if (flags == 0) {
         this.strategyName = "LEGACY_TIME_HOOK";
         Logger.log("CocosStrategy", "fallback to LEGACY_TIME_HOOK, reason=lua_and_scheduler_failed");
         // The legacy async call is attempted at most once per object, and only for whitelisted
         // runs with speedNative.legacy set; the method still returns false.
         if (whitelistAllowed && !this.legacyFallbackTried) {
            this.legacyFallbackTried = true;
            Logger.log("CocosStrategy", "try LEGACY_COCOS_LUA_CC async, reason=strategy_chain_exhausted");
            if (speedNative.legacy) {
               speedNative.executor.execute(new LegacyTimeScaleTask(scale));
            }
         }

         return false;
      } else {
         // One native call applies every requested mechanism, and the returned bit mask reports on
         // each.
         int result = speedNative.applyCocosStrategy(scale, whitelistAllowed, flags);
         // Result bits as SpeedNative.describeFlags names them: 2 scheduler applied, 4 Lua engine
         // found, 8 generic Lua ok, 16 battle patch ok, 32 battle patch unavailable. Success of the
         // frame dt strategy is also read from bit 8.
         boolean nativeOk = (result & 2) != 0;
         boolean frameDtOk = (result & 8) != 0;
         boolean battleOk = (result & 16) != 0;
         boolean battlePatchUnavailable = (result & 32) != 0;
         boolean luaEngineFound = (result & 4) != 0;
         // Counters change only for mechanisms actually requested; the frame dt bit 8 has no
         // counter.
         if ((flags & 1) != 0) {
            if (nativeOk) {
               this.nativeFailCount = 0;
               this.luaFailCount = 0;
            } else {
               ++this.nativeFailCount;
               if (this.nativeFailCount >= 2) {
                  Logger.warn("CocosStrategy", "fallback to GENERIC_LUA_SCHEDULER, reason=native_scheduler_failed");
               }
            }
         }

         if ((flags & 2) != 0) {
            if (frameDtOk) {
               this.luaFailCount = 0;
            } else {
               ++this.luaFailCount;
               if (this.luaFailCount >= 2) {
                  Logger.warn("CocosStrategy", "fallback to LEGACY_TIME_HOOK, reason=lua_engine_missing_or_execute_failed");
               }
            }
         }

         if ((flags & 4) != 0) {
            if (battleOk) {
               this.battlePatchFailCount = 0;
            } else {
               ++this.battlePatchFailCount;
               String reason = luaEngineFound ? "module_or_field_not_found" : "lua_engine_missing";
               // Battle failures are logged only when the result marks the patch unavailable or
               // after 5 consecutive failures.
               if (battlePatchUnavailable || this.battlePatchFailCount >= 5) {
                  Logger.log("CocosStrategy", "battle patch unavailable, reason=" + reason + ", fails=" + this.battlePatchFailCount);
               }
            }
         }

         // Success of any single mechanism counts as success for the whole call.
         boolean ok = nativeOk || frameDtOk || battleOk;
         Logger.log("CocosStrategy", "cocos strategy=" + this.strategyName + ", ok=" + ok + ", status=" + SpeedNative.describeFlags(result) + ", nativeFails=" + this.nativeFailCount + ", genericLuaFails=" + this.luaFailCount + ", battlePatchFails=" + this.battlePatchFailCount);
         return ok;
      }
   }
}

package com.zentaria.f914.util;

import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Applies a successfully completed, non-null result on the UI executor only while it is still current. */
public final class AsyncResultApplier {
    private AsyncResultApplier() {
    }

    public static <T> void apply(CompletionStage<T> result, BooleanSupplier isCurrent,
            Consumer<T> setter, Executor uiExecutor) {
        // Failed or null results never reach the UI. isCurrent is checked on the UI executor just
        // before the setter, so a change made while the task was queued still discards the value.
        result.whenComplete((value, error) -> {
            if (error != null || value == null) {
                return;
            }
            uiExecutor.execute(() -> {
                if (isCurrent.getAsBoolean()) {
                    setter.accept(value);
                }
            });
        });
    }
}

/*
 * Detects audio devices that appear between successive device lists and picks one new device to
 * switch to, for one direction. Each update call keeps only usable devices and compares their ids
 * with the ids saved from the previous call. A newly added Bluetooth default entry wins; otherwise
 * the highest-ranked new device of a specific kind is chosen.
 */
package com.zentaria.f914.sip;

import com.zentaria.f914.sip.runtime.SipAudioDevice;
import com.zentaria.f914.sip.runtime.SipAudioDeviceKind;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

final class AudioDeviceHotPlugTracker {
	enum Direction {
		INPUT, OUTPUT,
	}

	private final Direction direction;
	private Set<String> knownIds = Set.of();
	private boolean initialized;

	AudioDeviceHotPlugTracker(Direction direction) { this.direction = direction; }

	Optional<String> update(final List<SipAudioDevice> devices) {
		final var latest = devices == null ? List.<SipAudioDevice> of()
			: devices.stream().filter(SipAudioDevice::isUsable).toList();
		// Before the first non-empty list, initialized stays false, so the baseline waits for real
		// devices; after that, clearing knownIds makes every device in the next list count as
		// added.
		if (latest.isEmpty()) {
			if (initialized) knownIds = Set.of();
			return Optional.empty();
		}
		final Set<String> latestIds = new LinkedHashSet<>();
		latest.forEach(device -> latestIds.add(device.id()));
		// The first non-empty snapshot only records the devices present at startup.
		if (!initialized) {
			initialized = true;
			knownIds = Set.copyOf(latestIds);
			return Optional.empty();
		}
		final var added = latest.stream()
			.filter(device -> !knownIds.contains(device.id()))
			.toList();
		knownIds = Set.copyOf(latestIds);
		final var macSystemDefault = added.stream()
			.filter(this::isMacBluetoothSystemDefault)
			.map(SipAudioDevice::id)
			.findFirst();
		if (macSystemDefault.isPresent()) return macSystemDefault;
		SipAudioDevice selected = null;
		var selectedRank = Integer.MIN_VALUE;
		for (final var device : added.stream().filter(candidate -> SipAudioDeviceKind
			.fromToken(candidate.type()) != SipAudioDeviceKind.DEFAULT).toList()) {
			final var rank = rank(SipAudioDeviceKind.fromToken(device.type()));
			// Using >= lets a later device win ties, so two new headsets of rank 3 yield the
			// second one.
			if (rank >= selectedRank) {
				selected = device;
				selectedRank = rank;
			}
		}
		return Optional.ofNullable(selected).map(SipAudioDevice::id);
	}

	private boolean isMacBluetoothSystemDefault(final SipAudioDevice device) {
		if (SipAudioDeviceKind.fromToken(device.type()) != SipAudioDeviceKind.DEFAULT
			|| !device.id().startsWith("AudioUnit:")) return false;
		final var expectedName =
			direction == Direction.OUTPUT ? "Default Playback" : "Default Capture";
		return expectedName.equalsIgnoreCase(device.name()) && device.id()
			.toLowerCase(Locale.ROOT)
			.contains("bluetooth");
	}

	private int rank(final SipAudioDeviceKind kind) {
		// For output, a headset ranks 3, headphones 2 and anything else 1, so a newly added
		// speaker, headset and headphones pick the headset.
		if (direction == Direction.INPUT) return kind.name().endsWith("MICROPHONE") ? 2 : 1;
		if (kind.name().endsWith("HEADSET")) return 3;
		if (kind.name().endsWith("HEADPHONES")) return 2;
		return 1;
	}
}

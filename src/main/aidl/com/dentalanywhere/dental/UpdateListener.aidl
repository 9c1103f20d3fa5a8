package com.dentalanywhere.dental;

// Told by a service when one run of its work has finished.
interface UpdateListener {
	void handleUpdated();
}

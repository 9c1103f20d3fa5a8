package com.dentalanywhere.dental;

import com.dentalanywhere.dental.UpdateListener;

// The binder that DataService, PaymentService and FeedbackService hand to the screens that wait on them.
interface UpdaterApi {
	void addListener(UpdateListener listener);
	void removeListener(UpdateListener listener);
}

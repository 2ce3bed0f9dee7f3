package com.newland.mtype.module.common.swiper;

import com.newland.mtype.Module;
import com.newland.mtype.module.common.pin.WorkingKey;

/**
 * Stand-in for the Newland ME3x SDK's magnetic stripe module.
 */
public interface Swiper extends Module {

	SwipResult readEncryptResult(SwiperReadModel[] models, WorkingKey key, String algorithm);
}

/*
 * Loads a slide from a file, keeps a copy scaled to the panel's size, and paints it to fill the
 * panel.
 */
package com.dortaro.educloud.tools.course;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

/**
 * Shows one slide of a course, scaled to the panel.
 */
public class ImagePanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private BufferedImage image;

	private Image scaled;

	public void loadImage(String path) throws Exception {
		// ImageIO.read returns null for a file it cannot read as an image, which leaves nothing
		// drawn.
		image = ImageIO.read(new File(path));
		scaleImage();
	}

	public void scaleImage() {
		// Before layout the panel has zero size, so the unscaled image is kept, and paintComponent
		// still stretches it to the panel.
		if (image != null && getWidth() > 0 && getHeight() > 0) {
			scaled = image.getScaledInstance(getWidth(), getHeight(), Image.SCALE_SMOOTH);
		} else {
			scaled = image;
		}
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (scaled != null) {
			g.drawImage(scaled, 0, 0, getWidth(), getHeight(), this);
		}
	}
}

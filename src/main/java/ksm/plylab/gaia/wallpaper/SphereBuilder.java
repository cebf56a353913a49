/*
 * Fills vertex and index arrays for the given sprite, once, in the constructor. There are 225
 * points stored as x, y, z triples (675 floats), and two triangles for each of the 14 × 14 cells
 * between them (196 × 6 = 1176 indices).
 */
package ksm.plylab.gaia.wallpaper;

public final class SphereBuilder {
   final Sprite sprite;
   final float[] vertexData;
   final short[] elementData;

   public SphereBuilder( Sprite sprite) {
      this.sprite = sprite;
      int _stacks = 15;
      int _slices = 15;
      float _radiusX = 3.0f;
      float _radiusY = 3.0f;
      float _radiusZ = 3.0f;
      float _originX = 0.0f;
      float _originY = 0.0f;
      float _originZ = 0.0f;

      // 15 x 15 grid of points on a sphere of radius 3
      vertexData = new float[675];
      elementData = new short[1176];

      // Vertex
      int i = 0;
      int n = 0;
      
      // Skin
      for (int y_idx = 0; y_idx < _stacks; y_idx++) {
         // y_idx 0..14 maps latitude from π down to 0, and x_idx maps longitude from 0 to π. Both
         // sines stay ≥ 0 over these ranges, so every z is ≥ 0 and the points cover one half of
         // the sphere.
         float currentLatitude = (1.0f - y_idx / 14.0f) * (float) Math.PI;
         float sinLatitude = (float) Math.sin( currentLatitude);
         float cosLatitude = (float) Math.cos( currentLatitude);
         
         for (int x_idx = 0; x_idx < _slices; x_idx++) {
            float currentLongitude = x_idx / 14.0f * (float) Math.PI;
            float sinLongitude = (float) Math.sin( currentLongitude);
            float cosLongitude = (float) Math.cos( currentLongitude);
            // Finish Position
            vertexData[i++] = cosLatitude * sinLongitude * _radiusX + _originX;
            vertexData[i++] = _radiusY * cosLongitude + _originY;
            vertexData[i++] = _radiusZ * (sinLongitude * sinLatitude) + _originZ;
         } // end for x_idx
      } // end for y_idx

      // Indices: two triangles per grid cell
      for (int y_idx = 0; y_idx < 14; y_idx++) {
         for (int x_idx = 0; x_idx < 14; x_idx++) {
            // first is the cell's top-left point in row-major order. For the first cell the
            // triangles are (0, 1, 16) and (15, 0, 16).
            int first = y_idx * 15 + x_idx;
            
            elementData[n++] = (short) first;
            elementData[n++] = (short) (first + 1);
            elementData[n++] = (short) (first + 15 + 1);
            elementData[n++] = (short) (first + 15);
            elementData[n++] = (short) first;
            elementData[n++] = (short) (first + 15 + 1);
         } // end for x_idx
      } // end y_idx for
   }
}

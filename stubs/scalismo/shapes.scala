// Stand-in for the library behind the scalismo.* imports of apps/FittingExample3D.scala, written
// from that file's callers: points, point sets, meshes, rigid transforms and a cache. 3D only.

package object scalismo {
  /** The library loads native code here; this stand-in has none to load. */
  def initialize(): Unit = ()
}

package scalismo {
  package object geometry {
    type Point3D = Point[_3D]
    type Vector3D = Vector[_3D]
  }
}

package scalismo.geometry {
  trait Dim
  trait _3D extends Dim

  trait NDSpace[D <: Dim] { def dimensionality: Int }
  object NDSpace { implicit object Space3D extends NDSpace[_3D] { val dimensionality = 3 } }

  /** _3D is the only dimension here, so points and vectors hold three coordinates. */
  case class Point[D <: Dim](x: Double, y: Double, z: Double) {
    def -(that: Point[D]): Vector[D] = Vector(x - that.x, y - that.y, z - that.z)
    def +(v: Vector[D]): Point[D] = Point(x + v.x, y + v.y, z + v.z)
  }

  case class Vector[D <: Dim](x: Double, y: Double, z: Double) {
    /** The squared length. */
    def norm2: Double = x * x + y * y + z * z
  }

  object Vector3D { def apply(x: Double, y: Double, z: Double): Vector3D = Vector(x, y, z) }
}

package scalismo.common {
  import scalismo.geometry.{Dim, Point}

  /** A point's index in a point set. */
  case class PointId(id: Int)

  /** The closest point's id. */
  case class PointWithId(id: PointId)

  case class PointSet[D <: Dim](points: IndexedSeq[Point[D]]) {
    def point(id: PointId): Point[D] = points(id.id)

    def findClosestPoint(p: Point[D]): PointWithId = PointWithId(PointId(points.indices.minBy(i => (points(i) - p).norm2)))
  }
}

package scalismo.mesh {
  import scalismo.common.PointSet
  import scalismo.geometry.{Dim, Point}

  /** Only the points: nothing here reads the triangles. */
  case class TriangleMesh[D <: Dim](pointSet: PointSet[D]) {
    def transform(f: Point[D] => Point[D]): TriangleMesh[D] = TriangleMesh(PointSet(pointSet.points.map(f)))
  }
}

package scalismo.registration {
  import breeze.linalg.{DenseMatrix, DenseVector}
  import scalismo.geometry.{_3D, Dim, Point, Vector}

  case class TranslationTransform[D <: Dim](translation: Vector[D]) extends (Point[D] => Point[D]) {
    override def apply(p: Point[D]): Point[D] = p + translation
  }

  /** Rotation about the origin: about x by pitch, then about y by yaw, then about z by roll. */
  case class RotationTransform(pitch: Float, yaw: Float, roll: Float) extends (Point[_3D] => Point[_3D]) {
    private def about(axis: Int, angle: Double): DenseMatrix[Double] = {
      val (i, j) = ((axis + 1) % 3, (axis + 2) % 3)
      val m = DenseMatrix.eye[Double](3)
      m(i, i) = math.cos(angle); m(j, j) = math.cos(angle); m(i, j) = -math.sin(angle); m(j, i) = math.sin(angle)
      m
    }
    private val matrix = about(2, roll) * about(1, yaw) * about(0, pitch)

    override def apply(p: Point[_3D]): Point[_3D] = {
      val q = matrix * DenseVector(p.x, p.y, p.z)
      Point(q(0), q(1), q(2))
    }
  }
}

package scalismo.utils {
  object Memoize {
    /** f with its last cacheSize results kept; the least recently used goes first. */
    def apply[A, B](f: A => B, cacheSize: Int): A => B = {
      val cache = new java.util.LinkedHashMap[A, B](16, 0.75f, true) {
        override def removeEldestEntry(eldest: java.util.Map.Entry[A, B]): Boolean = size > cacheSize
      }
      a => cache.computeIfAbsent(a, (_: A) => f(a))
    }
  }
}
